/*
 * Three PDF actions: open, send or print.
 */
package ru.galleza.application.model;

public enum PdfAction
{
    OPEN, SEND, PRINT
}
