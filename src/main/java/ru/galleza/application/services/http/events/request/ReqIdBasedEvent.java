/*
 * Token-based request that adds an inz value and a request id, both set in the constructor and
 * replaceable through setters; OnNeedShowDynamic and OnShowDynamicEvent extend it unchanged.
 */
package ru.galleza.application.services.http.events.request;

public class ReqIdBasedEvent extends TokenBasedEvent {

    private String inz;

    private String reqId;

    public ReqIdBasedEvent(long requestCode, String token, String inz, String reqId) {
        super(requestCode, token);

        this.inz = inz;
        this.reqId = reqId;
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
