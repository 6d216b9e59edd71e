/*
 * Token-based request that always uses the fixed request code 1502.
 */
package ru.galleza.application.http.events.request;

public class OnGetUserProfileEvent extends TokenBasedEvent {

    public OnGetUserProfileEvent(String token) {
        super(1502, token);
    }

}
