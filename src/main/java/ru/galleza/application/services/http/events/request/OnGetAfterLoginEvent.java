/*
 * Token-based request carrying a country as an int value, unlike the string country of other
 * events here.
 */
package ru.galleza.application.services.http.events.request;

public class OnGetAfterLoginEvent extends TokenBasedEvent {

  private final int country;

  public OnGetAfterLoginEvent(long requestId, String token, int country) {
    super(requestId, token);
    this.country = country;
  }

  public int getCountry() {
    return country;
  }
}
