/*
 * Response event reporting only whether switching owner succeeded, tied to the requesting event
 * through the RespondEvent base.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;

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
