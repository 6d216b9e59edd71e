/*
 * Resolves a font family name to a Typeface from the app's fonts folder. It tries the .ttf path
 * first and the .otf path when that yields null, and remembers each successful result in a static
 * map shared by all callers.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontsFactory {

    /**
     * Keyed by the family name exactly as passed in; only non-null results are stored, so a family
     * that failed to load is tried again on every call.
     */
    public static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface getFont(Context context, String fontFamily) {

        Typeface result = null;

        if (cache.containsKey(fontFamily)) {
            result = cache.get(fontFamily);
            return result;
        }

        try {
            String fontLocation = getFontLocationTTF(fontFamily);
            result = Typefaces.get(context, fontLocation);
            if (result != null) {
                cache.put(fontFamily, result);
            } else {
                fontLocation = getFontLocationOTF(fontFamily);
                result = Typefaces.get(context, fontLocation);
                if (result != null) {
                    cache.put(fontFamily, result);
                }
            }
        } catch (Throwable e) {
            LogUtils.e("Font_err", e.getMessage());
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public static String getFontLocationTTF(String fontLocation) {
        return "fonts/" + fontLocation + ".ttf";
    }

    public static String getFontLocationOTF(String fontLocation) {
        return "fonts/" + fontLocation + ".otf";
    }
}
