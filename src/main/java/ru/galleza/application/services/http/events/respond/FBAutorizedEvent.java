/*
 * Adds no fields or behaviour to SocAuthResultsEvent. It only gives those results a distinct type
 * that handlers can tell apart.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.SocAuthResuls;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class FBAutorizedEvent extends SocAuthResultsEvent {

    public FBAutorizedEvent(RequestEvent requestEvent, SocAuthResuls resuls, boolean pinChecked) {
        super(requestEvent, resuls, pinChecked);
    }
}
