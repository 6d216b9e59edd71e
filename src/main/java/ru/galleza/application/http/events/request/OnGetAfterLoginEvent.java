/*
 * Token-based request that also carries an integer country, fixed at construction.
 */
package ru.galleza.application.http.events.request;

public class OnGetAfterLoginEvent extends TokenBasedEvent {

    private final int country;

    public OnGetAfterLoginEvent(long requestCode, String token, int country) {
        super(requestCode, token);
        this.country = country;
    }

    public int getCountry() {
        return country;
    }
}
