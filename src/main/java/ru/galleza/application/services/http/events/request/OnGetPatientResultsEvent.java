/*
 * Token-based request with no payload beyond request id and token.
 */
package ru.galleza.application.services.http.events.request;

public class OnGetPatientResultsEvent extends TokenBasedEvent {

  public OnGetPatientResultsEvent(long requestId, String token) {
    super(requestId, token);
  }
}
