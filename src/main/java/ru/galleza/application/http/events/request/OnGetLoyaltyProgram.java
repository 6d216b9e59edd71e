/*
 * Token-based request carrying a country as a string, unlike the integer country in
 * OnGetAfterLoginEvent.
 */
package ru.galleza.application.http.events.request;

public class OnGetLoyaltyProgram extends TokenBasedEvent {

    private String country;

    public OnGetLoyaltyProgram(long requestCode, String token, String country) {
        super(requestCode, token);

        this.country = country;
    }

    public String getCountry() {
        return country;
    }
}
