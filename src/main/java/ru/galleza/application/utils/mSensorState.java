package ru.galleza.application.utils;

/**
 * Only READY means the sensor can be used; other values give the reason.
 */
public enum mSensorState {
    // Sensor is not supported in OS
    NOT_SUPPORTED,
    // Sensor is not blocked with Pin, Password or Pattern
    NOT_BLOCKED,
    // User did not register a fingerprint
    NO_FINGERPRINTS,
    // Ready to work
    READY
}
