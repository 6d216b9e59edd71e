/*
 * Carries the account token through TokenBasedEvent, plus a final country string that is fixed at
 * construction and never changes.
 */
package ru.galleza.application.services.http.events.request;

/**
 * Requests the patients (contacts) of the account for the country's loyalty code.
 */
public class GetOrderPatientsEvent extends TokenBasedEvent {

    private final String country;

    public GetOrderPatientsEvent(long requestId, String token, String country) {
        super(requestId, token);
        this.country = country;
    }

    public String getCountry() {
        return country;
    }
}
