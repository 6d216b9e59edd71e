/*
 * Response event returning a DoctorRequestResult to handlers together with the request event it
 * answers, so they can match it by request code.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.DoctorRequestResult;

public class AfterSendRequestEvent extends RespondEvent {
    public AfterSendRequestEvent(RequestEvent requestEvent, DoctorRequestResult result) {
        super(requestEvent);
        this.result = result;
    }

    DoctorRequestResult result;

    public DoctorRequestResult getResult() {
        return result;
    }
}
