/*
 * Base response event for social logins: stores the SocAuthResuls payload and reads the login type
 * back from the original request.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.OnSocialLoginEvent;
import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.api.SocAuthResuls;

public class SocAuthResultsEvent extends RespondEvent {
    public SocAuthResultsEvent(RequestEvent requestEvent, SocAuthResuls resuls) {
        super(requestEvent);
        this.resuls = resuls;
    }

    private SocAuthResuls resuls;

    public SocAuthResuls getResuls() {
        return resuls;
    }

    /**
     * Works only when the event was built with an OnSocialLoginEvent; another request type makes
     * the cast throw ClassCastException.
     */
    public AuthorizationType getSocKind() {
        OnSocialLoginEvent rEvent = (OnSocialLoginEvent) requestEvent;
        return rEvent.getType();
    }
}
