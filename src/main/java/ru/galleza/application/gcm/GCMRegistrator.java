/*
 * Keeps one shared registrator that gets a GCM registration id for the sender id in
 * R.string.sender_id. It caches that id in private preferences together with the app versionCode
 * and the time it was saved. registerInBackground makes the blocking register call on whatever
 * thread invokes it, stores the result and posts it to the application's main handler.
 * getRegistrationId returns the cached id only while the stored version matches and the id is at
 * most 30 days old; otherwise it returns an empty string.
 */
package ru.galleza.application.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.utils.LogUtils;

public class GCMRegistrator {

    public static final String GCM = "GCM";
    /**
     * Serves both as the preferences file name in getGCMPreferences and as the key of the stored
     * id.
     */
    public static final String REGISTRATION_PROPERTY = "galleza:gcm:reg";
    public static final String REGISTRATION_TIMESTAMP = "galleza:gcm:timestamp";
    private static final String PROPERTY_APP_VERSION = "galleza:gcm:appVersion";
    // 30 days in milliseconds
    public static final long REREG_CONST = 1000L * 60 * 60 * 24 * 30;
    private static GCMRegistrator registrator;
    /**
     * Created on the first registration and reused afterwards.
     */
    GoogleCloudMessaging gcm;


    private GCMRegistrator() {
    }

    public static GCMRegistrator getInstance() {
        // The class-level lock makes concurrent first calls share one instance.
        synchronized (GCMRegistrator.class) {
            if (registrator == null) {
                registrator = new GCMRegistrator();
            }
        }
        return registrator;
    }


    public String registerInBackground(Context context) {
        String SENDER_ID = context.getResources().getString(R.string.sender_id);
        String msg;
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
            String regId = gcm.register(SENDER_ID);
            msg = "Device registered, registration ID=" + regId;
            LogUtils.i(GCM, msg);
            storeRegistrationId(context, regId);
            // Passes the new id to the main app handler as the message object, so code on that
            // handler's thread can use it.
            GallezaApp.getMainAppHandler().obtainMessage(123, regId).sendToTarget();
            return regId;
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
            LogUtils.e(GCM, msg);
            // On IOException nothing is stored, so any previously cached id stays in place.
            return "";
        }
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        LogUtils.i(GCM, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTRATION_PROPERTY, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putLong(REGISTRATION_TIMESTAMP, System.currentTimeMillis());
        // commit writes synchronously, so the three values are persisted before this method
        // returns.
        editor.commit();
    }


    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(REGISTRATION_PROPERTY, "");
        if (registrationId.isEmpty()) {
            LogUtils.i(GCM, "Registration not found.");
            return "";
        }
        // The Integer.MIN_VALUE default sends a missing stored version into the mismatch branch.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            LogUtils.i(GCM, "App version changed.");
            return "";
        }
        long lworkingtime = prefs.getLong(REGISTRATION_TIMESTAMP, 0);
        // REREG_CONST is 1000L*60*60*24*30 = 2,592,000,000 ms, which is beyond int range and needs
        // the long literal. An id saved 31 days ago gives a larger difference and is reported as
        // empty.
        if (System.currentTimeMillis() - lworkingtime > REREG_CONST) {
            LogUtils.i(GCM, "It is possible obsoleted.");
            return "";
        }
        return registrationId;
    }


    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(REGISTRATION_PROPERTY, Context.MODE_PRIVATE);
    }


    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so a failure here is treated as
            // unrecoverable.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
