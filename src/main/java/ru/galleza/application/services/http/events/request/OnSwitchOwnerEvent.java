/*
 * Token-based request carrying the contact id to switch to, set once in the constructor with no
 * setter.
 */
package ru.galleza.application.services.http.events.request;

public class OnSwitchOwnerEvent extends TokenBasedEvent {

    private String contactId;

    public OnSwitchOwnerEvent(long requestCode, String token, String contactId) {
        super(requestCode, token);
        this.contactId = contactId;
    }

    public String getContactId() {
        return contactId;
    }
}
