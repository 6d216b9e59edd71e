/*
 * Token-based request that also carries a reqId string, fixed at construction because the field is
 * final.
 */
package ru.galleza.application.http.events.request;

public class OnGetUserData extends TokenBasedEvent {

    private final String reqId;

    public OnGetUserData(long requestCode, String token, String reqId) {
        super(requestCode, token);

        this.reqId = reqId;
    }

    public String getReqId() {
        return reqId;
    }
}
