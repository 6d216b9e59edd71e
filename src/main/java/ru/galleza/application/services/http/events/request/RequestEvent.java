/*
 * Root of the request events: it holds the request code given to the constructor, a silent flag
 * that is false by default and an inz id that is null by default. Subclasses that send arguments
 * override getArguments.
 */
package ru.galleza.application.services.http.events.request;

import java.util.Map;

public class RequestEvent {

    protected long requestCode;

    /**
     * Changed only through setIsSilent; false until then.
     */
    protected boolean isSilent;

    private String inzId;

    public RequestEvent(long requestCode) {
        this.requestCode = requestCode;
    }

    public long getRequestCode() {
        return requestCode;
    }

    public boolean isSilent() {
        return isSilent;
    }

    public void setIsSilent(boolean isSilent) {
        this.isSilent = isSilent;
    }

    public String getInzId() {
        return inzId;
    }

    public void setInzId(String inzId) {
        this.inzId = inzId;
    }

    /**
     * Query or form arguments of the request; null for events that send none.
     */
    public Map<String, String> getArguments() {
        return null;
    }
}
