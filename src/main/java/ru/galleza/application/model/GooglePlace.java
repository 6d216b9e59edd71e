/*
 * Collects the fields of one Places result: name, rating, description, address, icon, text terms,
 * place id, categories and the map point, on top of the inherited address components. rating,
 * address, icon and category have setters only, so once set they cannot be read back through this
 * class.
 */
package ru.galleza.application.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A place from the Google Places answers, with its address components.
 */
public class GooglePlace extends AddressComponentEntity {

    private String name;
    /**
     * Kept as text, not a number, so it is stored exactly as received.
     */
    private String rating;
    private String description;
    private String address;
    private String icon;
    private List<String> terms;
    private String placeId;
    private List<String> category;
    /**
     * Null until set. LatLng is immutable, so the stored point cannot change under this object.
     */
    private LatLng location;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<String> getTerms() {
        return terms;
    }

    public void setTerms(List<String> terms) {
        this.terms = terms;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setCategory(List<String> category) {
        this.category = category;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }
}
