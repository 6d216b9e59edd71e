/*
 * Two independent strings with getters and setters. Neither is validated, so a null or empty phone
 * or e-mail is kept as given.
 */
package ru.galleza.application.model.api.profile;

/**
 * One contact of an owner: e-mail and phone.
 */
public class OwnerContact {

    private String email;
    private String phone;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
