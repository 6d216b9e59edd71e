package ru.galleza.application.model.api.loyalty;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top-level loyalty reply: Gson fills a bonus list, an availability flag, a list of bonus
 * expirations and a nested LoyaltyCardModel that holds the card itself. Getters return the lists
 * as they were stored, and a missing key yields null or false.
 */
public class LoyaltyProgramResponse {

    @SerializedName("bonuses")
    private List<LoyaltyBonus> bonuses;

    @SerializedName("loyaltyAvailability")
    private boolean loyaltyAvailability;

    @SerializedName("loyaltyBonusExpirations")
    private List<LoyaltyBonusExpiration> loyaltyBonusExpirations;

    @SerializedName("loyaltyCardModel")
    private LoyaltyCardModel loyaltyCardModel;

    public LoyaltyProgramResponse() {
    }

    public boolean isLoyaltyAvailability() {
        return loyaltyAvailability;
    }

    public LoyaltyCardModel getLoyaltyCardModel() {
        return loyaltyCardModel;
    }

    public List<LoyaltyBonusExpiration> getLoyaltyBonusExpirations() {
        return loyaltyBonusExpirations;
    }

    public List<LoyaltyBonus> getBonuses() {
        return bonuses;
    }
}
