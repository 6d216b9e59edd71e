/*
 * Reports completion of a request by carrying only the originating RequestEvent and nothing else.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterFinishOrderEvent extends RespondEvent {
    public AfterFinishOrderEvent(RequestEvent requestEvent) {
        super(requestEvent);
    }
}
