/*
 * Signals that a request has completed, carrying only the originating RequestEvent and no data of
 * its own.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterAddContactEvent extends RespondEvent {

    public AfterAddContactEvent(RequestEvent requestEvent) {
        super(requestEvent);
    }
}
