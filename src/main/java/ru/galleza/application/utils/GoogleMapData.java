/*
 * Saves the chosen map type as an int in the app's private preferences file named after the
 * package, and reads it back; both methods take their context from GallezaApp.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ru.galleza.application.GallezaApp;

public class GoogleMapData {

    private static final String GOOGLE_MAP_TYPE_ID = "GOOGLE_MAP_TYPE_ID";

    public static void storeGoogleMapType(int googleMapType) {
        Context context = GallezaApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(GOOGLE_MAP_TYPE_ID, googleMapType);
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    public static int getGoogleMapType() {
        Context context = GallezaApp.getContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Falls back to 0 when no type has ever been stored.
        int offersFilterID = prefs.getInt(GOOGLE_MAP_TYPE_ID, 0);
        return offersFilterID;
    }
}
