/*
 * Builds, from the locales string array resource, a list of entries keyed by domain extension,
 * each mapping Android locale codes to server locale codes, and answers lookups by extension and
 * locale. init must run before any lookup, because lookups see an empty list until then. The list
 * is static and init only adds to it, so a second call merges the same entries again instead of
 * starting over.
 */
package ru.galleza.application.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import ru.galleza.application.R;

public class LocaleUtils {
    public static ArrayList<LocaleItem> locales = new ArrayList<>();

    /**
     * Each array item is colon-separated. "ext" registers the extension with no locales,
     * "ext:lang" maps lang to itself, "ext:lang:server" maps lang to server, and items with more
     * parts are skipped. For example, "com:en:eng" maps en to eng under com.
     */
    public static void init(Context context) {
        String str[] = context.getResources().getStringArray(R.array.locales);
        for (String s : str) {
            String pr[] = s.split(":");
            switch (pr.length) {
                case 1:
                    LocaleItem localeItem = LocaleUtils.findLocalesForDomainExt(pr[0]);
                    if (localeItem == null) {
                        localeItem = new LocaleItem(pr[0]);
                        locales.add(localeItem);
                    }
                    break;
                case 2:
                    localeItem = LocaleUtils.findLocalesForDomainExt(pr[0]);
                    if (localeItem == null) {
                        localeItem = new LocaleItem(pr[0]);
                        locales.add(localeItem);
                    }
                    localeItem.addLocale(pr[1], pr[1]);
                    break;
                case 3:
                    localeItem = LocaleUtils.findLocalesForDomainExt(pr[0]);
                    if (localeItem == null) {
                        localeItem = new LocaleItem(pr[0]);
                        locales.add(localeItem);
                    }
                    localeItem.addLocale(pr[1], pr[2]);
                    break;
            }
        }
    }

    /**
     * Returns null both when the extension is unknown and when the extension has no mapping for
     * the locale.
     */
    public static String findServerLocale(String domainExt, String locale) {
        LocaleItem localeItem = LocaleUtils.findLocalesForDomainExt(domainExt);
        if (localeItem == null) {
            return null;
        } else {
            String serverLocale = localeItem.hasLocale(locale);
            if (serverLocale != null) {
                return serverLocale;
            } else {
                return null;
            }
        }
    }

    /**
     * Extension matching ignores case, while locale keys inside an entry are matched exactly; the
     * first entry in list order wins.
     */
    public static LocaleItem findLocalesForDomainExt(String domainExt) {

        for (LocaleItem item : locales) {
            if (item.getDomainExtension().equalsIgnoreCase(domainExt)) {
                return item;
            }
        }
        return null;
    }

    private static class LocaleItem {
        HashMap<String, String> locales = new HashMap<>();
        String domainExtension;

        public LocaleItem(String domainExtension) {
            this.domainExtension = domainExtension;
        }

        public void addLocale(String androidLocale, String serverLocale) {
            locales.put(androidLocale, serverLocale);
        }

        public String getDomainExtension() {
            return domainExtension;
        }

        public HashMap<String, String> getLocales() {
            return locales;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        private String hasLocale(String androidLang) {
            if (locales.containsKey(androidLang)) {
                return locales.get(androidLang);
            } else {
                return null;
            }
        }
    }
}
