/*
 * Maps an Android locale code to the code the server expects. It compares the code against three
 * locale strings from resources and returns the matching server string, or the input unchanged
 * when none match.
 */
package ru.galleza.application.utils;

import android.content.Context;

import ru.galleza.application.R;

public class LanguageManager {

    public static String performLocaleLanguage(Context context, String sysLocale) {

        String serverLocale;
        // Matching is exact and case-sensitive, and sysLocale must be non-null because equals is
        // called on it.
        if (sysLocale.equals(context.getResources().getString(R.string.locale_lang_en))) {
            serverLocale = context.getResources().getString(R.string.server_lang_en);
        } else if (sysLocale.equals(context.getResources().getString(R.string.locale_lang_ru))) {
            serverLocale = context.getResources().getString(R.string.server_lang_ru);
        } else if (sysLocale.equals(context.getResources().getString(R.string.locale_lang_uk))) {
            serverLocale = context.getResources().getString(R.string.server_lang_uk);
        } else {
            serverLocale = sysLocale;
        }

        return serverLocale;
    }
}
