/*
 * Social-login result event for VK. It adds no state and only forwards the request and
 * SocAuthResuls to SocAuthResultsEvent.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.SocAuthResuls;

public class VKAuthorizedEvent extends SocAuthResultsEvent {
    public VKAuthorizedEvent(RequestEvent requestEvent, SocAuthResuls resuls) {
        super(requestEvent, resuls);
    }
}
