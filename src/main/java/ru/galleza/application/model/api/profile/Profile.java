/*
 * Mutable counterpart of ProfileInfo, with the same five fields. ProfileInfo's constructor reads
 * them one by one, so a field added here reaches ProfileInfo only if it is also copied there.
 */
package ru.galleza.application.model.api.profile;

import java.util.Date;
import java.util.List;

/**
 * The profile reply, built by ProfileSerializer.
 */
public class Profile {

    private String firstName;
    private String lastName;
    private Date birthDate;
    private boolean hasOwner;
    /**
     * Not copied on set. Any ProfileInfo built later shares this same list.
     */
    private List<Patient> patients;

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

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public boolean isHasOwner() {
        return hasOwner;
    }

    public void setHasOwner(boolean hasOwner) {
        this.hasOwner = hasOwner;
    }

    public List<Patient> getPatients() {
        return patients;
    }

    public void setPatients(List<Patient> patients) {
        this.patients = patients;
    }
}
