/*
 * A response event that wraps a single VndInfo result next to the originating request.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.VndInfo;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterGetVndInfo extends RespondEvent {

    /**
     * Package-private, so it can be reached from this package without calling getResult.
     */
    VndInfo result;

    public AfterGetVndInfo(RequestEvent requestEvent, VndInfo result) {
        super(requestEvent);
        this.result = result;
    }

    public VndInfo getResult() {
        return result;
    }
}
