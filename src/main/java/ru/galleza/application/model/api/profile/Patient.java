/*
 * Getter-only holder. The birth date comes back as the same Date object, so a caller that changes
 * it changes the patient.
 */
package ru.galleza.application.model.api.profile;

import java.util.Date;

/**
 * A patient of the account; mine marks the account owner.
 */
public class Patient {

    private String patientId;
    private String fullname;
    private boolean mine;
    private Date birthDate;

    public String getPatientId() {
        return patientId;
    }

    public String getFullname() {
        return fullname;
    }

    public boolean isMine() {
        return mine;
    }

    public Date getBirthDate() {
        return birthDate;
    }
}
