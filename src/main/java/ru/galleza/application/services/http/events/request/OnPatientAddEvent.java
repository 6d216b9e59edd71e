/*
 * Request event carrying the owner data of a patient to add; the data stays null until
 * setNewPatient is called after construction.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.model.api.profile.OwnerData;

public class OnPatientAddEvent extends RequestEvent {

    private OwnerData newPatient;

    public OwnerData getNewPatient() {
        return newPatient;
    }

    public void setNewPatient(OwnerData newPatient) {
        this.newPatient = newPatient;
    }

    public OnPatientAddEvent(long requestCode) {
        super(requestCode);
    }
}
