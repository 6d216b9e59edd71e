/*
 * A response event that pairs the originating request with a boolean result and an office id,
 * office name and numeric city id. All four values come from the sender, are final, and are
 * exposed only through getters.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterCheckOfficeEvent extends RespondEvent {

    private final boolean result;
    private final String officeId;
    private final String officeName;
    private final int cityId;

    public AfterCheckOfficeEvent(RequestEvent requestEvent, boolean result, String officeId, String officeName, int cityId) {
        super(requestEvent);
        this.result = result;
        this.officeId = officeId;
        this.officeName = officeName;
        this.cityId = cityId;
    }

    /**
     * The getter is named isResult, so anything reading JavaBean-style properties sees a property
     * called result.
     */
    public boolean isResult() {
        return result;
    }

    public String getOfficeId() {
        return officeId;
    }

    public String getOfficeName() {
        return officeName;
    }

    public int getCityId() {
        return cityId;
    }
}
