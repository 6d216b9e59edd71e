/*
 * Holds a saved LoyaltyProgramResponse; unlike the response events here it does not extend
 * RespondEvent, so it carries no request or request code.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;

public class OnLoyaltySavedEvent {
    private LoyaltyProgramResponse loyaltyProgramResponse;

    public OnLoyaltySavedEvent(LoyaltyProgramResponse lpr) {
        this.loyaltyProgramResponse = lpr;
    }

    public LoyaltyProgramResponse getLoyaltyProgramResponse() {
        return loyaltyProgramResponse;
    }
}
