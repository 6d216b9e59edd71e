/*
 * An error response linked to its request through RespondEvent. The error text is set afterwards
 * and stays null until setErrorMessage is called.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

/**
 * Posted when the server did not confirm the cancellation of an order.
 */
public class OnErrorCancelFinishedOrderEvent extends RespondEvent {

    private String errorMessage;

    public OnErrorCancelFinishedOrderEvent(RequestEvent requestEvent) {
        super(requestEvent);
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
