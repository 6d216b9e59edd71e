/*
 * Single-method callback that the fingerprint dialog calls after a successful match.
 */
package ru.galleza.application.app.fragments.finger;

public interface IFingerCallback {
    public void onFingerSuccess();
}
