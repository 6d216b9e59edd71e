/*
 * A standalone event holding a LoyaltyProgramResponse. It does not extend RespondEvent, so it has
 * no originating request, request code or cache flag.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;

public class OnLoyaltySavedEvent {

    private LoyaltyProgramResponse loyaltyProgramResponse;

    public OnLoyaltySavedEvent(LoyaltyProgramResponse loyaltyProgramResponse) {
        this.loyaltyProgramResponse = loyaltyProgramResponse;
    }

    public LoyaltyProgramResponse getLoyaltyProgramResponse() {
        return loyaltyProgramResponse;
    }
}
