/*
 * Bonus entry with seven private fields, an empty constructor and no setters. Only the charged and
 * charged-off amounts, the charge date and the comment have getters.
 */
package ru.galleza.application.model.api.loyalty;

import java.util.Date;

public class LoyaltyBonus {

    private String cardNumber;
    private String orderNumber;
    private Date chargeDate;
    private String discount;
    private double chargedBonuses;
    private double chargedOffBonuses;
    private String comment;

    public LoyaltyBonus() {
    }

    public double getChargedBonuses() {
        return chargedBonuses;
    }

    public double getChargedOffBonuses() {
        return chargedOffBonuses;
    }

    public Date getChargeDate() {
        return chargeDate;
    }

    public String getComment() {
        return comment;
    }
}
