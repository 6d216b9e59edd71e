/*
 * Request event that adds nothing to ReqIdBasedEvent; only its own type sets it apart.
 */
package ru.galleza.application.services.http.events.request;

public class OnNeedShowDynamic extends ReqIdBasedEvent {
    public OnNeedShowDynamic(long requestCode, String token, String inz, String reqId) {
        super(requestCode, token, inz, reqId);
    }
}
