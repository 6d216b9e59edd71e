/*
 * Four PIN mode constants with no data or behavior attached.
 */
package ru.galleza.application.model;

public enum PinMode
{
    INIT_PIN_MODE, CORRECT_PIN_MODE, INCORRECT_PIN_MODE, NO_PIN_MODE
}
