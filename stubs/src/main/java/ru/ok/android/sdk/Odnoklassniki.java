// Stand-in for the Odnoklassniki SDK (sign-in host service, can't run here): an authorization
// completes at once as account 1 of the stub server, handing "ok-token-1" to the token listener.
package ru.ok.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Odnoklassniki {
    private static final String ACCOUNT = "1";

    private OkTokenRequestListener listener;
    private String accessToken;

    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        // A new object per call, ignoring every argument; the SDK keeps one shared instance built
        // from them.
        return new Odnoklassniki();
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        this.listener = listener;
    }

    public void requestAuthorization(Context context, boolean useWebView, String... permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                accessToken = "ok-token-" + ACCOUNT;
                if (listener != null) {
                    listener.onSuccess(accessToken);
                }
            }
        });
    }

    public boolean hasAccessToken() {
        return accessToken != null;
    }

    public void clearTokens(Context context) {
        accessToken = null;
    }
}
