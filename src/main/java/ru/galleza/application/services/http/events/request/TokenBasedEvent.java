/*
 * Both fields are mutable so a queued request can be retried with a fresh token. setToken replaces
 * the token, and the flag starts false until setTokenChanged marks the swap.
 */
package ru.galleza.application.services.http.events.request;

/**
 * Request event that also carries a token, which subclasses can read through the protected field.
 * After a re-login the pending event gets the new token and is flagged as tokenChanged.
 */
public class TokenBasedEvent extends RequestEvent {
    /**
     * Protected so subclasses can read it directly; getToken returns the same value.
     */
    protected String token;

    private boolean tokenChanged;

    public TokenBasedEvent(long requestCode, String token) {
        super(requestCode);
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isTokenChanged() {
        return tokenChanged;
    }

    public void setTokenChanged(boolean tokenChanged) {
        this.tokenChanged = tokenChanged;
    }
}
