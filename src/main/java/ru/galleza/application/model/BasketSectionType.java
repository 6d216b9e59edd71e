/*
 * Three basket section kinds, in order: basket, patient and office.
 */
package ru.galleza.application.model;

public enum BasketSectionType {
    BASKET_SECTION,
    PATIENT_SECTION,
    OFFICE_SECTION
}
