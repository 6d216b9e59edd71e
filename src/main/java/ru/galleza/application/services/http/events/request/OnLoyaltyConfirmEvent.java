/*
 * Token-based request carrying a contact id, a code and a flag telling whether that contact is an
 * email. The constructor sets only the request code and token; the other three values arrive later
 * through the setters.
 */
package ru.galleza.application.services.http.events.request;

public class OnLoyaltyConfirmEvent extends TokenBasedEvent {

    private String contactId;

    private String code;

    private boolean isEmail;

    public OnLoyaltyConfirmEvent(long requestCode, String token) {
        super(requestCode, token);
    }

    public boolean isEmail() {
        return isEmail;
    }

    public void setEmail(boolean email) {
        isEmail = email;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
