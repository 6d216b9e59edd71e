/*
 * Place search request holding the query text, a separate filter text and a LatLng location. All
 * three are fixed at construction and exposed only through getters.
 */
package ru.galleza.application.http.events.request;

import com.google.android.gms.maps.model.LatLng;

public class GetPlacesEvent extends RequestEvent {

    private String text;

    private String filterText;
    /**
     * Stored as given, even when null, because nothing here checks it.
     */
    private LatLng location;

    public GetPlacesEvent(long requestCode, String text, String filterText, LatLng location) {
        super(requestCode);

        this.text = text;
        this.filterText = filterText;

        this.location = location;
    }

    public String getText() {
        return text;
    }

    public String getFilterText() {
        return filterText;
    }

    public LatLng getLocation() {
        return location;
    }
}
