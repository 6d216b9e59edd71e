/*
 * Holds an immutable pair of short and long names for one address component, along with the type
 * keys under which components are stored in AddressComponentEntity.
 */
package ru.galleza.application.model;

import java.io.Serializable;

public class AddressComponentNames implements Serializable {
    private String shortName;
    private String longName;

    /**
     * AddressInfo looks up three of these keys: the street number, the route and the locality.
     */
    public static final String TYPE_KEY_STREET_NUMBER = "street_number";
    public static final String TYPE_KEY_LOCALITY = "locality";
    public static final String TYPE_KEY_POLITICAL = "political";
    public static final String TYPE_KEY_COUNTRY = "country";
    public static final String TYPE_KEY_POSTAL_CODE = "postal_code";
    public static final String TYPE_KEY_ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";
    public static final String TYPE_KEY_ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";
    public static final String TYPE_KEY_ROUTE = "route";

    /**
     * Both names are fixed at construction, because the class has no setters.
     */
    public AddressComponentNames(String shortName, String longName) {
        this.shortName = shortName;
        this.longName = longName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

}
