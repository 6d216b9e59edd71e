// Stand-in for the Facebook SDK's FacebookCallback (sign-in host service): login outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    /**
     * Lacks the SDK's onError(FacebookException) callback.
     */
    void onCancel();
}
