/*
 * The shared response type for social sign-in. It holds the sign-in results and a pin-checked
 * flag, and it derives the provider kind from the originating request instead of storing it.
 * FBAutorizedEvent and OKAuthorizedEvent reuse this class unchanged.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.api.SocAuthResuls;
import ru.galleza.application.services.http.events.request.OnSocialLoginEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class SocAuthResultsEvent extends RespondEvent {
    private SocAuthResuls resuls;
    private boolean       pinChecked;

    public SocAuthResuls getResuls() {
        return resuls;
    }

    /**
     * The kind is read from the request on every call. The stored request must be an
     * OnSocialLoginEvent, or the cast throws ClassCastException.
     */
    public AuthorizationType getSocKind() {
        return ((OnSocialLoginEvent) requestEvent).getType();
    }

    public boolean isPinChecked() {
        return pinChecked;
    }

    public SocAuthResultsEvent(RequestEvent requestEvent, SocAuthResuls resuls, boolean pinChecked) {
        super(requestEvent);
        this.resuls = resuls;
        this.pinChecked = pinChecked;
    }
}
