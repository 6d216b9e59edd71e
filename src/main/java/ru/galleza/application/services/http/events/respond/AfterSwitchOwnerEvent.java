/*
 * A response event that reports a single boolean success flag for the originating request.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterSwitchOwnerEvent extends RespondEvent {

    private boolean success;

    public AfterSwitchOwnerEvent(RequestEvent requestEvent, boolean success) {
        super(requestEvent);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
