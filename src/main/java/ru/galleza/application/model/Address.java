/*
 * Holds one geocoder result as its formatted text, a point given by latitude and longitude, the
 * precision of that point, and the result's type names, on top of the address components it
 * inherits.
 */
package ru.galleza.application.model;

import java.util.List;

/**
 * A geocoder result, with its address components.
 */
public class Address extends AddressComponentEntity {

    /**
     * Precision of the geocoded point, by the server's location_type name.
     */
    public enum LocationType {
        ROOFTOP,
        GEOMETRIC_CENTER;

        /**
         * An unknown name gives null.
         */
        public static LocationType getFromServerName(String name) {
            // Compares exact constant names, case included, so "rooftop" or a null name also fall
            // through to null; callers must handle a null type.
            for (LocationType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private String formattedAddress;
    private double latitude;
    private double longitude;
    /**
     * Stays null until set, and also when getFromServerName found no match.
     */
    private LocationType locationType;
    /**
     * The raw type names of the result, kept as given.
     */
    private List<String> types;

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public LocationType getLocationType() {
        return locationType;
    }

    public void setLocationType(LocationType locationType) {
        this.locationType = locationType;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }
}
