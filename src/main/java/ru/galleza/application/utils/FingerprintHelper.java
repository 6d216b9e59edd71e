/*
 * Runs a fingerprint scan through FingerprintManagerCompat and forwards each system callback to a
 * FingerprintCallback. startAuth does nothing on a device without a sensor or enrolled
 * fingerprints; otherwise it makes a fresh CancellationSignal and clears selfCancelled. cancel
 * sets that flag before signalling, so every callback arriving after the app's own cancel,
 * including the error it triggers, is dropped.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import ru.galleza.application.R;

public class FingerprintHelper extends FingerprintManagerCompat.AuthenticationCallback {

    private Context context;
    private CancellationSignal cancellationSignal;
    private final FingerprintCallback callback;
    private final FingerprintManagerCompat fingerprintManager;
    private boolean selfCancelled;

    public FingerprintHelper(final Context context, final FingerprintCallback callback) {
        this.context = context;
        this.callback = callback;
        this.fingerprintManager = FingerprintManagerCompat.from(context);
    }

    public void startAuth() {
        final boolean compat = FingerprintUtils.checkFingerprintCompatibility(context);
        if (!compat) return;
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        // With no crypto object, flags of 0 and no handler, the scan only confirms an enrolled
        // finger, and the results arrive at this object's overrides.
        fingerprintManager.authenticate(null, 0, cancellationSignal, this, null);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!selfCancelled) {
            // 5: the operation was canceled
            if (errMsgId == 5) {
                callback.onLoading();
            } else {
                callback.onError((String) errString);
            }
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        if (!selfCancelled) {
            callback.onError((String) helpString);
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        if (!selfCancelled) {
            callback.onAuthenticated(result);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that was read but not matched gets its text from the app's resources.
        if (!selfCancelled) {
            callback.onError(context.getString(R.string.fingerprint_not_recognized));
        }
    }
}
