/*
 * Token-based request whose inz and reqId start as null and are set only through the setters after
 * construction, in the same way as OnNeedShowDynamic.
 */
package ru.galleza.application.http.events.request;

public class OnShowDynamicEvent extends TokenBasedEvent {

    private String inz;
    private String reqId;

    public OnShowDynamicEvent(long requestCode, String token) {
        super(requestCode, token);

    }

    public String getInz() {
        return inz;
    }

    public void setInz(String inz) {
        this.inz = inz;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }
}
