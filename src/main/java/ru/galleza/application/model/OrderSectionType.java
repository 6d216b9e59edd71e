/*
 * Four order section kinds, with no data or behavior attached.
 */
package ru.galleza.application.model;

public enum OrderSectionType
{
    STATUS_SECTION, BASKET_SECTION, PATIENT_SECTION, OFFICE_SECTION
}
