/*
 * Adds nothing to SocAuthResultsEvent. It exists only as a separate type that handlers can
 * recognise.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.SocAuthResuls;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class OKAuthorizedEvent extends SocAuthResultsEvent {
    public OKAuthorizedEvent(RequestEvent requestEvent, SocAuthResuls resuls, boolean pinChecked) {
        super(requestEvent, resuls, pinChecked);
    }
}
