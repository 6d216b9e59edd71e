/*
 * Geocoder request that works in one of two modes, a search by address text or a search by map
 * location. searchType records which constructor built it, so a reader knows which fields hold
 * data.
 */
package ru.galleza.application.http.events.request;

import com.google.android.gms.maps.model.LatLng;

public class GetGeocoderAddressesInfoEvent extends RequestEvent {

    /**
     * Values for searchType. An address search leaves location null and moveCamera false, while a
     * location search leaves address null.
     */
    public static final int SEARCH_TYPE_BY_ADDRESS = 0;
    public static final int SEARCH_TYPE_BY_LOCATION = 1;

    public int searchType;
    public String address;
    public LatLng location;
    public boolean moveCamera;

    public GetGeocoderAddressesInfoEvent(long requestCode, String address) {
        super(requestCode);

        this.address = address;
        this.searchType = SEARCH_TYPE_BY_ADDRESS;
    }

    public GetGeocoderAddressesInfoEvent(long requestCode, LatLng location, boolean moveCamera) {
        super(requestCode);

        this.location = location;
        this.moveCamera = moveCamera;
        this.searchType = SEARCH_TYPE_BY_LOCATION;
    }
}
