/*
 * Carries no token. The anonymous session is identified only by the final sessionId, given with
 * the request code at construction.
 */
package ru.galleza.application.services.http.events.request;

/**
 * Result request for an anonymous session. The inz is set through setInzId before posting.
 */
public class OnGetUserResultdataBySession extends RequestEvent {

    private final String sessionId;

    public OnGetUserResultdataBySession(long requestCode, String sessionId) {
        super(requestCode);
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
