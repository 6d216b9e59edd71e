/*
 * Needs no token, so it extends RequestEvent directly. The country is fixed at construction and
 * handed out unchanged.
 */
package ru.galleza.application.services.http.events.request;

/**
 * Reads the order history stored in the local database.
 */
public class GetLocalOrdersEvent extends RequestEvent {

    private final String country;

    public GetLocalOrdersEvent(long requestId, String country) {
        super(requestId);
        this.country = country;
    }

    public String getCountry() {
        return country;
    }
}
