/*
 * Holds a postal address that Gson can fill from JSON keys such as street, house and korp, or that
 * can be built from address components. The static factories copy a source's formatted address or
 * name into address, then parse house, corp, building, street and city out of its components.
 * getFormattedAddress joins the street and house parts back into one line, optionally followed by
 * the city. Equality and the hash code rest on index alone.
 */
package ru.galleza.application.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AddressInfo implements Serializable {
    public static final String CORP_STRING = "корпус";
    public static final String CORP_SHORT_STRING = "к";
    public static final String CITY_STRING = "город";
    public static final String CITY_SHORT_STRING = "г.";
    public static final String BUILDING_STRING = "строение";
    public static final String BUILDING_SHORT_STRING = "с";
    public static final String UNNAMED_ROAD = "unnamed road";
    @SerializedName("street")
    private String street;
    @SerializedName("house")
    private String house;
    @SerializedName("city")
    private String cityName;
    @SerializedName("city_id")
    private int cityId;
    @SerializedName("address")
    private String address;
    @SerializedName("building")
    private String building;
    @SerializedName("korp")
    private String corp;
    @SerializedName("entrance")
    private String entrance;

    private String userComment;
    /**
     * index starts as an empty string, and it is the only field that equals and hashCode read.
     */
    private String index = "";

    public void setHouse(String house) {
        this.house = house;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public void setCorp(String corp) {
        this.corp = corp;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }


    public AddressInfo() {
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public String getFormattedAddress() {
        return getFormattedAddress(false);
    }


    /**
     * Parts are joined as "street, house", with corp and building appended to the house number
     * behind their short markers. For example, street "Lenina", house "5", corp "2" and building
     * "1" give "Lenina, 5к2с1".
     */
    public String getFormattedAddress(boolean showCity) {
        String address = "";
        String street = this.street;
        if (street == null) {
            street = "";
        }
        String house = this.house;
        if (house == null) {
            house = "";
        }
        String fullHouse = house;
        if (corp != null && corp.length() > 0) {
            fullHouse = fullHouse.concat(CORP_SHORT_STRING).concat(corp);
        }

        if (building != null && building.length() > 0) {
            fullHouse = fullHouse.concat(BUILDING_SHORT_STRING).concat(building);
        }
        // Corp and building appear only when house is non-empty, because fullHouse is appended
        // only here; a street with no house comes back on its own.
        if (house != null && house.length() > 0) {
            if (street.length() > 0) {
                street = street.concat(", ");
            }
            street = street.concat(fullHouse);
        }

        String city = "";
        // With showCity, a comma separator follows any street text and then the city name, as in
        // "Lenina, 5, Moscow"; a null city name adds nothing after the separator.
        if (showCity) {
            if (street.length() > 0) {
                street = street.concat(", ");
            }
            if (cityName != null) {
                city = city.concat(cityName);
            }
            address = address.concat(street).concat(city);
        } else {
            address = address.concat(street);
        }

        return address;
    }

    /**
     * The source's full formatted address goes into address, and its components are read through
     * getInfoFromAddressInfo, so Address must be an AddressComponentEntity.
     */
    public static AddressInfo getFromGoogleAddress(Address address) {
        AddressInfo addressInfo = new AddressInfo();

        addressInfo.setAddress(address.getFormattedAddress());
        getInfoFromAddressInfo(addressInfo, address);

        return addressInfo;
    }

    /**
     * Works like getFromGoogleAddress, except that the place name, not a formatted address, is
     * stored in address.
     */
    public static AddressInfo getFromGooglePlace(GooglePlace googlePlace) {
        AddressInfo addressInfo = new AddressInfo();

        addressInfo.setAddress(googlePlace.getName());
        getInfoFromAddressInfo(addressInfo, googlePlace);

        return addressInfo;
    }

    /**
     * Fills house, corp or building, street and city from the street number, route and locality
     * components; a missing component leaves its fields untouched.
     */
    private static void getInfoFromAddressInfo(AddressInfo addressInfo, AddressComponentEntity addressComponentEntity) {
        AddressComponentNames streetNumberNames = addressComponentEntity.getAddressComponent(AddressComponentNames.TYPE_KEY_STREET_NUMBER);
        if (streetNumberNames != null) {
            String houseString = streetNumberNames.getLongName();
            // A long name containing CORP_STRING is split around it, so "12 " + CORP_STRING + " 3"
            // gives house "12" and corp "3". The corp check runs first, so a name containing both
            // words is parsed by corp alone. The limit -1 keeps trailing empty parts, so index 1
            // exists whenever the word is present.
            if (houseString.contains(CORP_STRING)) {
                String[] corpArray = houseString.split(CORP_STRING, -1);
                houseString = corpArray[0].trim();
                addressInfo.setCorp(corpArray[1].trim());
            } else if (houseString.contains(BUILDING_STRING)) {
                String[] corpArray = houseString.split(BUILDING_STRING, -1);
                houseString = corpArray[0].trim();
                addressInfo.setBuilding(corpArray[1].trim());
            }

            addressInfo.setHouse(houseString);
        }
        AddressComponentNames routeNames = addressComponentEntity.getAddressComponent(AddressComponentNames.TYPE_KEY_ROUTE);
        if (routeNames != null) {
            addressInfo.setStreet(routeNames.getLongName());
        }
        AddressComponentNames localityNames = addressComponentEntity.getAddressComponent(AddressComponentNames.TYPE_KEY_LOCALITY);
        if (localityNames != null) {
            // replaceAll treats CITY_STRING as a regular expression; because it is plain letters
            // it matches literally, and every occurrence is removed before trimming.
            String cityName = localityNames.getLongName().replaceAll(CITY_STRING, "").trim();
            addressInfo.setCityName(cityName);
        }

    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddressInfo that = (AddressInfo) o;

        // Only index is compared; street, house, city and every other field play no part in
        // equality.
        if (index != null ? !index.equals(that.index) : that.index != null) return false;

        return true;
    }

    public boolean isValid() {
        // The address is invalid when the street is null, empty, or equal to UNNAMED_ROAD ignoring
        // case, for example "Unnamed Road".
        return street != null && street.length() != 0 && !street.equalsIgnoreCase(UNNAMED_ROAD);
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Consistent with equals, only index is hashed; with the default empty index the result is
        // (1 + 31) * 31 + 0 = 992.
        result = (result + 31) * 31 + (index != null ? index.hashCode() : 0);
        return result;
    }
}
