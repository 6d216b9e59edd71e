/*
 * Token-based request carrying nothing beyond the request code and token.
 */
package ru.galleza.application.http.events.request;

public class OnGetAvailableOwnersEvent extends TokenBasedEvent{
    public OnGetAvailableOwnersEvent(long requestCode, String token) {
        super(requestCode, token);
    }
}
