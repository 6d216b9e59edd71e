/*
 * Holds an amount, a remainder and a decrement date in private fields with getters only; the empty
 * constructor leaves them at 0 and null.
 */
package ru.galleza.application.model.api.loyalty;

import java.util.Date;

public class LoyaltyBonusExpiration {

    private double amount;
    private Date decrementDate;
    private double remainder;

    public LoyaltyBonusExpiration() {
    }

    public double getAmount() {
        return amount;
    }

    public double getRemainder() {
        return remainder;
    }

    public Date getDecrementDate() {
        return decrementDate;
    }
}
