/*
 * Token-based request carrying a contact id, fixed at construction and read through getContactId.
 */
package ru.galleza.application.http.events.request;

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
