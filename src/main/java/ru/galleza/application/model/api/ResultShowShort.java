/*
 * Holds three strings with plain accessors. Nothing is validated or parsed, so any text set as
 * birthdate is returned unchanged.
 */
package ru.galleza.application.model.api;

/**
 * The patient of a result: names and the birth date as yyyyMMdd.
 */
public class ResultShowShort {

    /**
     * Kept as text. Fixed-width yyyyMMdd values such as 19850314 sort in date order when compared
     * as strings.
     */
    private String birthdate;
    private String surname;
    private String firstName;

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
}
