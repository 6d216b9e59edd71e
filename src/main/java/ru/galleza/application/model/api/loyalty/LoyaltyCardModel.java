/*
 * Gson model with the loyalty card, flags for connecting to the program, request errors and
 * confirming the current contact, and strings for the confirmation email, phone and contact id.
 * Only getters exist. Absent booleans read false; absent strings and card read null.
 */
package ru.galleza.application.model.api.loyalty;

import com.google.gson.annotations.SerializedName;

public class LoyaltyCardModel {

    @SerializedName("loyaltyCard")
    private LoyaltyCard loyaltyCard;

    @SerializedName("connectToLoyalty")
    private boolean connectToLoyalty;

    /**
     * Stored independently of loyaltyCard; nothing here ties the two together.
     */
    @SerializedName("requestError")
    private boolean requestError;

    @SerializedName("confirmCurrentContact")
    private boolean confirmCurrentContact;

    @SerializedName("confirmEmail")
    private String confirmEmail;

    @SerializedName("confirmPhone")
    private String confirmPhone;

    @SerializedName("contactId")
    private String contactId;

    public LoyaltyCardModel() {
    }

    public LoyaltyCard getLoyaltyCard() {
        return loyaltyCard;
    }

    public String getContactId() {
        return contactId;
    }

    public boolean isConnectToLoyalty() {
        return connectToLoyalty;
    }

    public boolean isConfirmCurrentContact() {
        return confirmCurrentContact;
    }

    public boolean isRequestError() {
        return requestError;
    }

    public String getConfirmEmail() {
        return confirmEmail;
    }

    public String getConfirmPhone() {
        return confirmPhone;
    }
}
