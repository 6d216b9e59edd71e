/*
 * Signals completion by carrying only the originating RequestEvent, with no payload.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class CitiesLoadedEvent extends RespondEvent {

    public CitiesLoadedEvent(RequestEvent requestEvent) {
        super(requestEvent);
    }
}
