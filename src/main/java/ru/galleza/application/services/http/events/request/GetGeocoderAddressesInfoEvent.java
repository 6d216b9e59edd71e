/*
 * Geocoder lookup request in one of two modes: by address text or by map location. searchType
 * records which constructor ran, so a handler reads address when it is SEARCH_TYPE_BY_ADDRESS and
 * location otherwise; the unused field stays null.
 */
package ru.galleza.application.services.http.events.request;

import com.google.android.gms.maps.model.LatLng;

public class GetGeocoderAddressesInfoEvent extends RequestEvent {

  public static final int SEARCH_TYPE_BY_ADDRESS = 0;
  public static final int SEARCH_TYPE_BY_LOCATION = 1;

  public String address;
  public LatLng location;
  public boolean moveCamera;
  public int searchType;

  public GetGeocoderAddressesInfoEvent(long requestId, String address) {
    super(requestId);
    this.address = address;
    searchType = SEARCH_TYPE_BY_ADDRESS;
  }

  public GetGeocoderAddressesInfoEvent(long requestId, LatLng location, boolean moveCamera) {
    super(requestId);
    this.location = location;
    this.moveCamera = moveCamera;
    searchType = SEARCH_TYPE_BY_LOCATION;
  }
}
