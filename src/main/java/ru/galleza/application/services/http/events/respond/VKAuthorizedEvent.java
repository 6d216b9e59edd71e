/*
 * Gives social-login results their own event type, passing the request, the results and the
 * standardize flag unchanged to SocAuthResultsEvent.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.SocAuthResuls;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class VKAuthorizedEvent extends SocAuthResultsEvent {

    public VKAuthorizedEvent(RequestEvent event, SocAuthResuls resuls, boolean needStandartize) {
        super(event, resuls, needStandartize);
    }
}
