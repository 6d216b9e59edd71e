/*
 * Answers a request with a session string, which is stored without checks and exposed read-only.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;

public class UserAuthorizedByInzEvent extends RespondEvent {

    private String session;

    public UserAuthorizedByInzEvent(RequestEvent requestEvent, String session) {
        super(requestEvent);
        this.session = session;
    }

    public String getSession() {
        return session;
    }
}
