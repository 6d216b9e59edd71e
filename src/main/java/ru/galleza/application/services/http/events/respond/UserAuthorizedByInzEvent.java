/*
 * A response event that carries a single session string next to the originating request.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class UserAuthorizedByInzEvent extends RespondEvent
{
    private String session;

    public String getSession() {
        return session;
    }

    public UserAuthorizedByInzEvent(RequestEvent requestEvent, String session) {
        super(requestEvent);
        this.session = session;
    }
}
