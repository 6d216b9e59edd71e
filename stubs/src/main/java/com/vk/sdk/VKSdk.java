// Stand-in for the VK SDK (sign-in host service, can't run here): a login completes at once as
// account 1 of the stub server: the activity receives the result (token "vk-token-1") in
// onActivityResult, and VKSdk.onActivityResult hands it to the given callback.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import java.lang.reflect.Method;

public class VKSdk {
    private static final int REQUEST_CODE = 10485;
    private static final String ACCOUNT = "1";
    private static VKAccessToken token;

    public static void login(final Activity activity, String... scope) {
        // The scope is ignored and no prompt appears, so every login succeeds as account 1; the VK
        // SDK opens the VK app or a web login.
        final Intent data = new Intent().putExtra("access_token", "vk-token-" + ACCOUNT).putExtra("user_id", ACCOUNT);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            token = new VKAccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"));
            callback.onResult(token);
        } else {
            callback.onError(new VKError("canceled"));
        }
        return true;
    }

    public static void logout() {
        token = null;
    }
}
