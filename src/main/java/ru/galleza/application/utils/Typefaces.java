/*
 * Wraps Typeface.createFromAsset so that a failed load gives null rather than an exception.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads a typeface from the app's assets; null when the asset is missing or unreadable.
 */
public class Typefaces {

    public static Typeface get(Context context, String assetPath) {
        try {
            return Typeface.createFromAsset(context.getAssets(), assetPath);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
