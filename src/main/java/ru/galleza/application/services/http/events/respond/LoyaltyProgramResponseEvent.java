/*
 * A response event that wraps a LoyaltyProgramResponse next to the originating request.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class LoyaltyProgramResponseEvent extends RespondEvent {
    private LoyaltyProgramResponse dataSet;

    public LoyaltyProgramResponseEvent(RequestEvent event, LoyaltyProgramResponse dataSet) {
        super(event);
        this.dataSet = dataSet;
    }

    public LoyaltyProgramResponse getDataSet() {
        return dataSet;
    }
}
