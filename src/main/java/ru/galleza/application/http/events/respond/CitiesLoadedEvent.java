/*
 * Response event with no payload: it only signals that the given request has completed.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;

public class CitiesLoadedEvent extends RespondEvent {
    public CitiesLoadedEvent(RequestEvent requestEvent) {
        super(requestEvent);
    }
}
