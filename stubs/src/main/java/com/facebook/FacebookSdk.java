// Stand-in for the Facebook SDK (sign-in host service, can't run here): nothing to set up.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /**
     * Empty here; the Facebook SDK's sdkInitialize sets the SDK up for use.
     */
    public static void sdkInitialize(Context context) {
    }
}
