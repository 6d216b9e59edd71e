/*
 * Response event delivering the LoyaltyProgramResponse for a request, paired with that request so
 * handlers can tell by request code which call it answers.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;

public class LoyaltyProgramResponseEvent extends RespondEvent {

    public LoyaltyProgramResponseEvent(RequestEvent requestEvent, LoyaltyProgramResponse dataSet) {
        super(requestEvent);
        this.dataSet = dataSet;
    }

    private LoyaltyProgramResponse dataSet;

    public LoyaltyProgramResponse getDataSet() {
        return dataSet;
    }
}
