/*
 * Request body for creating a patient: the constructor copies its arguments into private string
 * fields and turns the Gender into its name string.
 */
package ru.galleza.application.model.api;

import ru.galleza.application.model.Gender;

public class CreatePatientBody
{
    private String login;
    private String lastname;
    private String name;
    private String middlename;
    private String gender;
    private String birthdate;
    private String cityId;

    public CreatePatientBody(String login, String lastname, String name, String middlename,
                             Gender gender, String birthdate, String cityId)
    {
        this.login = login;
        this.lastname = lastname;
        this.name = name;
        this.middlename = middlename;
        // Gender must be non-null, or getName throws NullPointerException here.
        this.gender = gender.getName();
        this.birthdate = birthdate;
        this.cityId = cityId;
    }
}
