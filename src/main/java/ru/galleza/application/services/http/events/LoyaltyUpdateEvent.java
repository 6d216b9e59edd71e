/*
 * A request event that carries only its request id, passed straight to RequestEvent.
 */
package ru.galleza.application.services.http.events;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class LoyaltyUpdateEvent extends RequestEvent {

  public LoyaltyUpdateEvent(long requestId) {
    super(requestId);
  }
}
