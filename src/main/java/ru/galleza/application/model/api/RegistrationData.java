/*
 * Holds the form's field values and toggle states as a plain holder. Every field starts null or
 * false and changes only through its setter. A screen writes its state here before another tab is
 * shown and reads it back afterwards.
 */
package ru.galleza.application.model.api;

/**
 * The registration form's state, kept while the tabs switch. smsCode tells whether the SMS code
 * field was shown.
 */
public class RegistrationData {

    private String email;
    private String phone;
    private String phoneCode;
    /**
     * Starts false, so a freshly created form restores with the SMS code field hidden.
     */
    private boolean smsCode;
    private String password1;
    private String password2;
    /**
     * One flag per password field, paired with password1 and password2 by number. Like the other
     * booleans, it is read through a getX method rather than isX.
     */
    private boolean passwordButton1;
    private boolean passwordButton2;
    private boolean conditions;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public boolean getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(boolean smsCode) {
        this.smsCode = smsCode;
    }

    public String getPassword1() {
        return password1;
    }

    public void setPassword1(String password1) {
        this.password1 = password1;
    }

    public String getPassword2() {
        return password2;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public boolean getPasswordButton1() {
        return passwordButton1;
    }

    public void setPasswordButton1(boolean passwordButton1) {
        this.passwordButton1 = passwordButton1;
    }

    public boolean getPasswordButton2() {
        return passwordButton2;
    }

    public void setPasswordButton2(boolean passwordButton2) {
        this.passwordButton2 = passwordButton2;
    }

    public boolean getConditions() {
        return conditions;
    }

    public void setConditions(boolean conditions) {
        this.conditions = conditions;
    }
}
