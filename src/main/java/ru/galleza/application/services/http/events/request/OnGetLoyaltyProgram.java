/*
 * Token-based request for a loyalty program, keyed by a country string fixed at construction.
 */
package ru.galleza.application.services.http.events.request;

public class OnGetLoyaltyProgram extends TokenBasedEvent {

  private String country;

  public OnGetLoyaltyProgram(long requestId, String token, String country) {
    super(requestId, token);
    this.country = country;
  }

  public String getCountry() {
    return country;
  }
}
