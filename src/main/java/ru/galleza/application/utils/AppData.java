/*
 * An eagerly created singleton with no state. The version comes from the build-time VERSION_NAME
 * constant, and the data folder comes from the given context's ApplicationInfo.
 */
package ru.galleza.application.utils;

import android.content.Context;

import ru.galleza.application.BuildConfig;

/**
 * Application-wide facts: the version shown in the side menu and the app's data folder.
 */
public class AppData {

    private static final AppData instance = new AppData();

    public static AppData getInstance() {
        return instance;
    }

    public String getAppVersionCode() {
        return BuildConfig.VERSION_NAME;
    }

    public String getAppDataDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }
}
