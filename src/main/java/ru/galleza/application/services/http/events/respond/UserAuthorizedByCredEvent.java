/*
 * A response event for a login with credentials. It stores only the AuthFeedback and reads the
 * login, password and pin flag back from the originating OnLoginUserEvent. isAuthFinished treats
 * the login as complete only when the feedback holds a non-empty token.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.AuthFeedback;
import ru.galleza.application.services.http.events.request.OnLoginUserEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class UserAuthorizedByCredEvent extends RespondEvent
{
    private AuthFeedback feedback;

    public UserAuthorizedByCredEvent(RequestEvent requestEvent, AuthFeedback feedback) {
        super(requestEvent);
        this.feedback = feedback;
    }

    public AuthFeedback getFeedback() {
        return feedback;
    }

    public String getLogin()
    {
        return getRequest().getLogin();
    }

    public String getPassword()
    {
        return getRequest().getPassword();
    }

    public boolean isPinChecked()
    {
        return getRequest().isPinChecked();
    }

    /**
     * Each accessor that reads from the request goes through this cast, so the stored request must
     * be an OnLoginUserEvent or a ClassCastException is thrown.
     */
    public OnLoginUserEvent getRequest()
    {
        return (OnLoginUserEvent)requestEvent;
    }

    /**
     * The feedback must be non-null. For example, a token of null or "" gives false, and "abc"
     * gives true.
     */
    public boolean isAuthFinished()
    {
        return  getFeedback().getToken() != null && !getFeedback().getToken().isEmpty();
    }


}
