/*
 * Holds the patient's first and last name, birth date as text, and contact id. contactId has a
 * getter but no setter, so it is filled only reflectively. birthDate can be set but not read back
 * here.
 */
package ru.galleza.application.model;

/**
 * The patient an order is made for.
 */
public class ContactInfo {

    private String firstName;
    private String lastName;
    private String birthDate;
    private String contactId;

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

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getContactId() {
        return contactId;
    }
}
