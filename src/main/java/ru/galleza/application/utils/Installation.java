/*
 * Returns an identifier for this installation: a random UUID created on the first call, stored in
 * the INSTALLATION preferences and cached in a static field for the rest of the process.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Installation {
    private static final String INSTALLATION = "INSTALLATION";

    private static final String ID = "id";

    private static SharedPreferences mPref;

    private static String sID;

    /**
     * synchronized, so concurrent first calls cannot create two different ids; any failure while
     * reading or creating the id is rethrown unchecked.
     */
    public synchronized static String id(Context context) {
        if (sID == null) {
            mPref = context.getSharedPreferences(INSTALLATION, Context.MODE_PRIVATE);

            try {
                String id = mPref.getString(ID, null);
                if (id == null) {
                    generateInstallation();
                }
                sID = readInstallation();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readInstallation() {
        return mPref.getString(ID, null);
    }

    private static void generateInstallation() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(ID, UUID.randomUUID().toString());
        editor.apply();
    }
}
