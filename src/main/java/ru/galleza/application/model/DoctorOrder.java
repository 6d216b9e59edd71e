/*
 * Holds the fields of a doctor request: the patient's three names, phone and email, birth date,
 * address with city and district, free comments, two boolean flags and the requested date. It is a
 * mutable holder with a getter and setter for each field, except cityName, which can be set but
 * not read back here. Both dates are kept as java.util.Date objects, not as text.
 */
package ru.galleza.application.model;

import java.util.Date;

/**
 * The call-doctor form as the user left it.
 */
public class DoctorOrder {

    private String firstName;
    private String secondName;
    private String lastName;
    private String phone;
    private String email;
    /**
     * A boolean kept beside the email address itself; false until set.
     */
    private boolean emailFlag;
    /**
     * The setter stores the Date reference it is given, so changing that Date object afterwards
     * also changes this order.
     */
    private Date birthdate;
    private String address;
    /**
     * Write-only here: setCityName stores it, but no getter returns it.
     */
    private String cityName;
    private String district;
    private String comments;
    /**
     * Like emailFlag, false until set.
     */
    private boolean complainFlag;
    /**
     * The date the request is for; like birthdate, null until set and stored by reference.
     */
    private Date requestDate;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSecondName() {
        return secondName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEmailFlag() {
        return emailFlag;
    }

    public void setEmailFlag(boolean emailFlag) {
        this.emailFlag = emailFlag;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public boolean isComplainFlag() {
        return complainFlag;
    }

    public void setComplainFlag(boolean complainFlag) {
        this.complainFlag = complainFlag;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }
}
