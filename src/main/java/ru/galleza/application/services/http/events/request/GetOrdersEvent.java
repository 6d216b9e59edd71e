/*
 * Token-based request for orders in a country, optionally linked to a RespondEvent. The
 * three-argument constructor leaves relatedEvent null, so callers of getRelatedEvent must handle
 * that case; country can be changed after construction.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.services.http.events.respond.RespondEvent;

public class GetOrdersEvent extends TokenBasedEvent {

  private String country;
  private RespondEvent relatedEvent;

  public GetOrdersEvent(long requestId, String token, String country, RespondEvent relatedEvent) {
    super(requestId, token);
    this.country = country;
    this.relatedEvent = relatedEvent;
  }

  public GetOrdersEvent(long requestId, String token, String country) {
    super(requestId, token);
    this.country = country;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public RespondEvent getRelatedEvent() {
    return relatedEvent;
  }
}
