/*
 * A response event that returns the originating request along with three values fixed in the
 * constructor: a numeric timestamp, an office id and an office name. Listeners read them only
 * through the getters, and the event never changes after it is built.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterChangeOfficeEvent extends RespondEvent {

    private final long timestamp;
    private final String officeId;
    private final String officeName;

    public AfterChangeOfficeEvent(RequestEvent requestEvent, long timestamp, String officeId, String officeName) {
        super(requestEvent);
        this.timestamp = timestamp;
        this.officeId = officeId;
        this.officeName = officeName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getOfficeName() {
        return officeName;
    }

    public String getOfficeId() {
        return officeId;
    }
}
