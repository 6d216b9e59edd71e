/*
 * Token-based request with no payload beyond request id and token.
 */
package ru.galleza.application.services.http.events.request;

public class OnGetAvailableOwnersEvent extends TokenBasedEvent {

  public OnGetAvailableOwnersEvent(long requestId, String token) {
    super(requestId, token);
  }
}
