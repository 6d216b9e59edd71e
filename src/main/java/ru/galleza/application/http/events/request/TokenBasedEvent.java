/*
 * Request event carrying a token next to its request code; the protected field lets subclasses
 * replace it.
 */
package ru.galleza.application.http.events.request;

public class TokenBasedEvent extends RequestEvent {
    protected String token;

    public TokenBasedEvent(long requestCode, String token) {
        super(requestCode);
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
