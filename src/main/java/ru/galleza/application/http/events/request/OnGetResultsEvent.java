/*
 * Token-based request carrying nothing beyond the request code and token.
 */
package ru.galleza.application.http.events.request;

public class OnGetResultsEvent extends TokenBasedEvent {

    public OnGetResultsEvent(long requestCode, String token) {
        super(requestCode, token);
    }
}
