/*
 * Copies a Profile's fields into a separate object so it can be kept in the settings without the
 * Profile. Later edits go through its own setters and never reach the Profile.
 */
package ru.galleza.application.model.api;

import java.util.Date;
import java.util.List;

import ru.galleza.application.model.api.profile.Patient;
import ru.galleza.application.model.api.profile.Profile;

/**
 * The signed-in user's profile as kept in the settings.
 */
public class ProfileInfo {

    private String firstName;
    private String lastName;
    private Date birthDate;
    private boolean hasOwner;
    private List<Patient> patients;

    /**
     * The profile must be non-null. The Date and the patients list are taken by reference, not
     * copied, so a change made through either object shows in both.
     */
    public ProfileInfo(Profile profile) {
        firstName = profile.getFirstName();
        lastName = profile.getLastName();
        birthDate = profile.getBirthDate();
        hasOwner = profile.isHasOwner();
        patients = profile.getPatients();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public boolean isHasOwner() {
        return hasOwner;
    }

    public List<Patient> getPatients() {
        return patients;
    }
}
