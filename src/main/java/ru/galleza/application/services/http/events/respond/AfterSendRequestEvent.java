/*
 * A response event that wraps a DoctorRequestResult next to the originating request.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.DoctorRequestResult;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterSendRequestEvent extends RespondEvent {

    /**
     * Package-private, so classes in this package can read it directly as well as through
     * getResult.
     */
    DoctorRequestResult result;

    public AfterSendRequestEvent(RequestEvent requestEvent, DoctorRequestResult result) {
        super(requestEvent);
        this.result = result;
    }

    public DoctorRequestResult getResult() {
        return result;
    }
}
