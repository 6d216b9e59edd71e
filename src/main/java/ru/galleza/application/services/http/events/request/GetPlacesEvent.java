/*
 * Place search request holding a query text, a separate filter text and a LatLng location, all
 * fixed at construction and stored without checks, so any may be null.
 */
package ru.galleza.application.services.http.events.request;

import com.google.android.gms.maps.model.LatLng;

public class GetPlacesEvent extends RequestEvent {

  private String text;
  private String filterText;
  private LatLng location;

  public GetPlacesEvent(long requestId, String text, String filterText, LatLng location) {
    super(requestId);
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
