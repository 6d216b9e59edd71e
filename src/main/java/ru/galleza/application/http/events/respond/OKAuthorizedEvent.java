/*
 * SocAuthResultsEvent subclass with no behaviour of its own; its type lets handlers tell this
 * login result apart from others.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.SocAuthResuls;

public class OKAuthorizedEvent extends SocAuthResultsEvent {
    public OKAuthorizedEvent(RequestEvent requestEvent, SocAuthResuls resuls) {
        super(requestEvent, resuls);
    }
}
