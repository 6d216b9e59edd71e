/*
 * Request event carrying one place id in a public, mutable field.
 */
package ru.galleza.application.services.http.events.request;

public class GetPlaceDetailsEvent extends RequestEvent {

  public String placeId;

  public GetPlaceDetailsEvent(long requestId, String placeId) {
    super(requestId);
    this.placeId = placeId;
  }
}
