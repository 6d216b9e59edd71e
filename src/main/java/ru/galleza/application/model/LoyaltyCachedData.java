/*
 * Mutable holder for cached loyalty values: a bonus count, a level name and the long timestamp of
 * the last loyalty update. The getters and setters do no checks.
 */
package ru.galleza.application.model;

public class LoyaltyCachedData
{
    /**
     * Stays 0 until set, because there is no constructor that assigns it.
     */
    private long lastLoyaltyUpdateTimestamp;
    private int loyaltyBonuses;
    private String levelName;

    public long getLastLoyaltyUpdateTimestamp()
    {
        return lastLoyaltyUpdateTimestamp;
    }

    public void setLastLoyaltyUpdateTimestamp(long lastLoyaltyUpdateTimestamp)
    {
        this.lastLoyaltyUpdateTimestamp = lastLoyaltyUpdateTimestamp;
    }

    public int getLoyaltyBonuses()
    {
        return loyaltyBonuses;
    }

    public void setLoyaltyBonuses(int loyaltyBonuses)
    {
        this.loyaltyBonuses = loyaltyBonuses;
    }

    public String getLevelName()
    {
        return levelName;
    }

    public void setLevelName(String levelName)
    {
        this.levelName = levelName;
    }
}
