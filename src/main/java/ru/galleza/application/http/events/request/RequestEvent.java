/*
 * Base for request events. It holds the caller's request code, an inzId that stays null unless
 * setInzId is called, and an isSilent flag that is false unless setIsSilent or a subclass changes
 * it, as GetVndInfoRequest does.
 */
package ru.galleza.application.http.events.request;

public class RequestEvent {

    private String inzId;

    protected boolean isSilent;

    protected long requestCode;

    public long getRequestCode() {
        return requestCode;
    }

    public RequestEvent(long requestCode) {
        this.requestCode = requestCode;
    }

    public String getInzId() {
        return inzId;
    }

    public void setInzId(String inzId) {
        this.inzId = inzId;
    }

    public boolean isSilent() {
        return isSilent;
    }

    public void setIsSilent(boolean isSilent) {
        this.isSilent = isSilent;
    }
}
