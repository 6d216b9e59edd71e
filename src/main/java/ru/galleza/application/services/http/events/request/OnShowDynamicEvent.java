/*
 * Request event identical in content to ReqIdBasedEvent; its own type is the only difference.
 */
package ru.galleza.application.services.http.events.request;

public class OnShowDynamicEvent extends ReqIdBasedEvent {

    public OnShowDynamicEvent(long requestCode, String token, String inz, String reqId) {
        super(requestCode, token, inz, reqId);
    }
}
