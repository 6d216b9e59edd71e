/*
 * Receives fingerprint outcomes from FingerprintHelper: error or hint text, a success result, or
 * onLoading when the scan is cancelled.
 */
package ru.galleza.application.utils;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public interface FingerprintCallback {
    void onError(String text);
    void onAuthenticated(FingerprintManagerCompat.AuthenticationResult result);
    void onLoading();
}
