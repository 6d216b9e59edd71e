/*
 * Two card display modes, loyalty and profile, with ordinals 0 and 1.
 */
package ru.galleza.application.model;

public enum CardViewMode {
    LOYALTY_MODE,
    PROFILE_MODE
}
