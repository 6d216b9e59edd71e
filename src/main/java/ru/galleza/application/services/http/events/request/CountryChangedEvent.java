/*
 * Carries a new country name; the request id is fixed at 12, the same value GetAddingsEvent uses.
 */
package ru.galleza.application.services.http.events.request;

public class CountryChangedEvent extends RequestEvent {

  private String countryName;

  public CountryChangedEvent(String countryName) {
    super(12L);
    this.countryName = countryName;
  }

  public String getCountryName() {
    return countryName;
  }
}
