/*
 * A response tied to its request through RespondEvent. The message is optional, set after
 * construction, and null until then.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

/**
 * Sent (as the related event of an order list reload) after an order was cancelled.
 */
public class AfterCancelFinishedOrderEvent extends RespondEvent {

    private String message;

    public AfterCancelFinishedOrderEvent(RequestEvent requestEvent) {
        super(requestEvent);
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
