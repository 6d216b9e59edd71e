/*
 * Request event carrying a country name, always built with the fixed request code 12 instead of a
 * caller-supplied code.
 */
package ru.galleza.application.http.events.request;

public class CountryChangedEvent extends RequestEvent {

    private String countryName;

    public CountryChangedEvent(String countryName) {
        super(12);
        this.countryName = countryName;
    }

    public String getCountryName() {
        return countryName;
    }
}
