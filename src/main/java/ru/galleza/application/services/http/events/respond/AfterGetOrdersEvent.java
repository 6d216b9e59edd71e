/*
 * Reports completion of a request by carrying only the originating RequestEvent.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterGetOrdersEvent extends RespondEvent {

    public AfterGetOrdersEvent(RequestEvent requestEvent) {
        super(requestEvent);
    }
}
