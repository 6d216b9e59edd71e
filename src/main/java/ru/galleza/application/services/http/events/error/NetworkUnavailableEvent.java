/*
 * Pairs a network-unavailable notice with the RequestEvent it concerns, which is stored as given
 * (null included) and returned by getRequestEvent.
 */
package ru.galleza.application.services.http.events.error;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class NetworkUnavailableEvent {

  protected RequestEvent requestEvent;

  public RequestEvent getRequestEvent() {
    return requestEvent;
  }

  public NetworkUnavailableEvent(RequestEvent requestEvent) {
    this.requestEvent = requestEvent;
  }
}
