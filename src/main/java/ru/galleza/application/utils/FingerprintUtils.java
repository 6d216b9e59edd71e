/*
 * Reports whether the device can do fingerprint authentication. checkFingerprintCompatibility
 * needs both sensor hardware and at least one enrolled fingerprint, and isSensorStateAt compares a
 * wanted state against one derived from the same two checks.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public class FingerprintUtils {

    private FingerprintUtils() {

    }

    public static boolean checkFingerprintCompatibility(Context context) {
        final FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);

        // Check whether the device has a Fingerprint sensor.
        if (!fingerprintManager.isHardwareDetected()) {
            return false;
        }
        // Checks whether at least one fingerprint is enrolled.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return false;
        }
        return true;
    }

    /**
     * Missing hardware gives NOT_SUPPORTED before enrolment is checked; hardware with no
     * fingerprints gives NO_FINGERPRINTS, and otherwise the result is READY.
     */
    private static mSensorState checkSensorState(Context context) {
        boolean compat = FingerprintManagerCompat.from(context).isHardwareDetected();
        if (compat) {
            FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
            if (!manager.hasEnrolledFingerprints()) {
                return mSensorState.NO_FINGERPRINTS;
            }
            return mSensorState.READY;
        }
        return mSensorState.NOT_SUPPORTED;
    }

    public static boolean isSensorStateAt(mSensorState state, Context context) {
        return checkSensorState(context) == state;
    }
}
