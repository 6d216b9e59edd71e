/*
 * Signals a failed or ended request through its type alone, holding only the originating
 * RequestEvent.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterGetOrderHistoryError extends RespondEvent {

    public AfterGetOrderHistoryError(RequestEvent requestEvent) {
        super(requestEvent);
    }
}
