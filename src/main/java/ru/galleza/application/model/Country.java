/*
 * Lists the supported countries, each with resource names for its full and genitive names and a
 * resource id for a universal name. Each also has a numeric index, a currency resource name, a
 * preorder flag, a loyalty code, a phone prefix and a domain zone. The text getters resolve
 * resources through GallezaApp.getContext on every call. Lookups by index or by text always fall
 * back to RU when nothing matches.
 */
package ru.galleza.application.model;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;

/**
 * Класс-перечисление с описанием стран
 */
public enum Country {
    RU(":string/Russia", ":string/Russia_gen", R.string.Russia_universal, 1, ":string/rub", true, "1", "+7", "ru"),
    UA(":string/Ukraine", ":string/Ukraine_gen", R.string.Ukraine_universal, 3, ":string/uah", false, "3", "+38", "ua"),
    BY(":string/Belarus", ":string/Belarus_gen", R.string.Belarus_universal, 4, ":string/byn", true, "4", "+375", "by"),
    KZ(":string/Kazakhstan", ":string/Kazakhstan_gen", R.string.Kazakhstan_universal, 2, ":string/kzt", true, "2", "+7", "kz"),
    AM(":string/Armenia", ":string/Armenia_gen", R.string.Armenia_universal, 5, ":string/amd", true, "5", "+374", "am"),
    /**
     * In every constant the index and the loyalty code hold the same number. RU and KZ share the
     * phone prefix "+7", so the prefix alone cannot tell those two apart.
     */
    KG(":string/Kirgizia", ":string/Kirgizia_gen", R.string.Kirgisia_universal, 6, ":string/kgt", false, "6", "+996", "kg");

    private String longName;
    private String nameInGenetive;
    private int universalName;
    private int index;
    private String currency;
    private boolean hasPreorder;
    private String countryLoyaltyCode;
    private String phonePreffix;
    private String domainZone;


    Country(String longName, String nameInGentive, int universalName, int index, String currency, boolean hasPreorder, String countryLoyaltyCode, String phonePreffix, String domainZone) {
        this.longName = longName;
        this.nameInGenetive = nameInGentive;
        this.universalName = universalName;
        this.index = index;
        this.currency = currency;
        this.hasPreorder = hasPreorder;
        this.countryLoyaltyCode = countryLoyaltyCode;

        this.phonePreffix = phonePreffix;
        this.domainZone = domainZone;
    }

    public String getUniversalName() {
        return GallezaApp.getContext().getResources().getString(universalName);
    }


    /**
     * The stored name, such as ":string/Russia", is appended to the package name to form
     * "<package>:string/Russia", which getIdentifier resolves as a fully qualified resource name;
     * that is why type and package are null. An unknown name yields 0, and getString then throws
     * Resources.NotFoundException.
     */
    public String getCountryLongName() {
        String packageName = GallezaApp.getContext().getPackageName();

        Integer resId = GallezaApp.getContext().getResources().getIdentifier(packageName.concat(longName), null, null);
        return GallezaApp.getContext().getResources().getString(resId);
    }

    /**
     * Resolves the genitive resource name the same way as the long name.
     */
    public String getCountryNameGenetive() {
        String packageName = GallezaApp.getContext().getPackageName();

        Integer resId = GallezaApp.getContext().getResources().getIdentifier(packageName.concat(nameInGenetive), null, null);
        return GallezaApp.getContext().getResources().getString(resId);
    }

    /**
     * Applies the same lookup to the currency resource name, for example ":string/rub" for RU.
     */
    public String getCurrencyName() {
        String packageName = GallezaApp.getContext().getPackageName();

        Integer resId = GallezaApp.getContext().getResources().getIdentifier(packageName.concat(currency), null, null);
        return GallezaApp.getContext().getResources().getString(resId);
    }

    /**
     * Both 0 and any index with no matching country return RU; for example 4 returns BY and 9
     * returns RU. Index order differs from declaration order: KZ is 2 and UA is 3.
     */
    public static Country getCountry(int cur) {
        if (cur == 0) {
            return RU;
        } else if (cur == RU.getIndex()) {
            return RU;
        } else if (cur == KZ.getIndex()) {
            return KZ;
        } else if (cur == UA.getIndex()) {
            return UA;
        } else if (cur == BY.getIndex()) {
            return BY;
        } else if (cur == AM.getIndex()) {
            return AM;
        } else if (cur == KG.getIndex()) {
            return KG;
        } else {
            return RU;
        }
    }

    /**
     * Matching runs in three case-insensitive passes: first the enum name such as "by", then the
     * localized long name, then the universal name. A pass runs only when the earlier ones found
     * nothing, and each text pass loads resources for up to six countries. A null or unmatched
     * desc ends as RU, since equalsIgnoreCase(null) is false.
     */
    public static Country getCountry(String desc) {
        Country country = null;
        if (RU.name().equalsIgnoreCase(desc)) {
            country = RU;
        } else if (UA.name().equalsIgnoreCase(desc)) {
            country = UA;
        } else if (BY.name().equalsIgnoreCase(desc)) {
            country = BY;
        } else if (KZ.name().equalsIgnoreCase(desc)) {
            country = KZ;
        } else if (AM.name().equalsIgnoreCase(desc)) {
            country = AM;
        } else if (KG.name().equalsIgnoreCase(desc)) {
            country = KG;
        }

        if (country == null) {
            if (RU.getCountryLongName().equalsIgnoreCase(desc)) {
                country = RU;
            } else if (UA.getCountryLongName().equalsIgnoreCase(desc)) {
                country = UA;
            } else if (BY.getCountryLongName().equalsIgnoreCase(desc)) {
                country = BY;
            } else if (KZ.getCountryLongName().equalsIgnoreCase(desc)) {
                country = KZ;
            } else if (AM.getCountryLongName().equalsIgnoreCase(desc)) {
                country = AM;
            } else if (KG.getCountryLongName().equalsIgnoreCase(desc)) {
                country = KG;
            }
        }
        if (country == null) {
            if (RU.getUniversalName().equalsIgnoreCase(desc)) {
                country = RU;
            } else if (UA.getUniversalName().equalsIgnoreCase(desc)) {
                country = UA;
            } else if (BY.getUniversalName().equalsIgnoreCase(desc)) {
                country = BY;
            } else if (KZ.getUniversalName().equalsIgnoreCase(desc)) {
                country = KZ;
            } else if (AM.getUniversalName().equalsIgnoreCase(desc)) {
                country = AM;
            } else if (KG.getUniversalName().equalsIgnoreCase(desc)) {
                country = KG;
            }
        }
        if (country == null) country = RU;


        return country;
    }

    /**
     * Returns the localized long name of the country that getCountry(String) matches, and that
     * lookup falls back to RU.
     */
    public static String getCountyLong(String name) {
        Country country = getCountry(name);
        final String result;
        if (country != null) {
            result = country.getCountryLongName();
        } else result = null;
        return result;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasPreorder() {
        return hasPreorder;
    }

    public String getCountryLoyaltyCode() {
        return countryLoyaltyCode;
    }

    public String getPhonePreffix() {
        return phonePreffix;
    }

    public String getDomainZone() {
        return domainZone;
    }
}
