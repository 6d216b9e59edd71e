/*
 * Marks a finished request by holding only the originating RequestEvent, with no extra payload.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterCreateContactEvent extends RespondEvent {
    public AfterCreateContactEvent(RequestEvent requestEvent) {
        super(requestEvent);
    }
}
