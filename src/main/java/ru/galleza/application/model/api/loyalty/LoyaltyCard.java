/*
 * Card model whose balance, discount, number, status and level fields are read through getters;
 * getLevelNameModified derives a shorter display form of levelName.
 */
package ru.galleza.application.model.api.loyalty;

import java.util.List;

public class LoyaltyCard {

    private int activeBalance;
    private int balance;
    private String collaboration;
    private int discount;
    private String num;
    private String levelId;
    private String levelName;
    private Status status;
    private List<Level> levels;

    private enum Status {
        ACTIVE
    }

    public LoyaltyCard() {
    }

    public String getNum() {
        return num;
    }

    public int getBalance() {
        return balance;
    }

    public int getActiveBalance() {
        return activeBalance;
    }

    public int getDiscount() {
        return discount;
    }

    public Status getStatus() {
        return status;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    /**
     * Keeps the text after the first underscore, then cuts at the first opening parenthesis; null
     * gives "". Example: "2_Gold (5%)" becomes "Gold " with the trailing space kept.
     */
    public String getLevelNameModified() {
        String updatedLevelName = levelName;

        if (updatedLevelName == null) {
            return "";
        }

        if (updatedLevelName.contains("_")) {
            int index = updatedLevelName.indexOf("_");
            // A trailing underscore yields an empty name; substring from index + 1 would give the
            // same "".
            if (index == updatedLevelName.length()-1) {
                updatedLevelName = "";
            } else {
                updatedLevelName = updatedLevelName.substring(index + 1, updatedLevelName.length());
            }
        }

        if (updatedLevelName.contains("(")) {
            int index = updatedLevelName.indexOf("(");
            // A parenthesis at the start leaves an empty string.
            updatedLevelName = updatedLevelName.substring(0, index);
        }

        updatedLevelName = updatedLevelName == null ? "" : updatedLevelName;

        return updatedLevelName;
    }

    public String getCollaboration() {
        return collaboration;
    }

    public List<Level> getLevels() {
        return levels;
    }

    /**
     * Level keeps discount, price and state private, with no getters.
     */
    public static class Level {

        private int discount;
        private int price;
        private String state;

        public Level() {
        }
    }
}
