// Stand-in for the Facebook SDK's LoginManager (sign-in host service, can't run here): a login
// completes at once as account 1 of the stub server: the activity receives the result
// (token "fb-token-1") in onActivityResult, and CallbackManager.onActivityResult hands it to the
// registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static final String ACCOUNT = "1";
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((Results) callbackManager).callback = callback;
    }

    /**
     * Ignores the permissions and opens no login screen, unlike the Facebook SDK: it posts an OK
     * result with a fixed token straight to the activity's onActivityResult.
     */
    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        final Intent data = new Intent().putExtra("access_token", "fb-token-" + ACCOUNT).putExtra("user_id", ACCOUNT);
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

    /**
     * Does nothing here; the Facebook SDK's logOut clears the current access token.
     */
    public void logOut() {
    }

    public static class Results implements CallbackManager {
        private FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"))));
            } else {
                callback.onCancel();
            }
            return true;
        }
    }
}
