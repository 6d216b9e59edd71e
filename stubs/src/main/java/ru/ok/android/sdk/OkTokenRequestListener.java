// Stand-in for the Odnoklassniki SDK's OkTokenRequestListener (sign-in host service).
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    /**
     * Only onSuccess; the SDK's listener also has onError and onCancel.
     */
    void onSuccess(String accessToken);
}
