// Stand-in for the Facebook SDK's CallbackManager (sign-in host service): the activity hands it
// its results, and it passes a login result to the callback registered with LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new LoginManager.Results();
        }
    }
}
