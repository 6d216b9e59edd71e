/*
 * Pairs the server's AuthFeedback for a credential login with the request that started it. The
 * login, password and PIN flag are read from that request, not stored here.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.OnLoginUserEvent;
import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.AuthFeedback;

public class UserAuthorizedByCredEvent extends RespondEvent {

    private AuthFeedback feedback;

    public UserAuthorizedByCredEvent(RequestEvent requestEvent, AuthFeedback feedback) {
        super(requestEvent);
        this.feedback = feedback;
    }

    public AuthFeedback getFeedback() {
        return feedback;
    }

    public String getLogin(){
        return getRequest().getLogin();
    }

    public String getPassword(){
        return getRequest().getPassword();
    }

    public boolean isPinChecked(){
        return getRequest().isPinChecked();
    }

    /**
     * Casts the stored request, so building this event with anything but an OnLoginUserEvent makes
     * these getters throw ClassCastException.
     */
    public OnLoginUserEvent getRequest() {
        return (OnLoginUserEvent) requestEvent;
    }
}
