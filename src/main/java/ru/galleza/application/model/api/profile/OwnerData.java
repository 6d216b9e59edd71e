/*
 * Models one person record that Gson fills from JSON: the key owner maps to selectedOwner, and the
 * key birthdate maps to a millisecond timestamp kept apart from the Date field. Besides plain
 * accessors, it builds display text from the three name parts and picks one contact value.
 * TestPreorderService reads selectedOwner, ownerId and that contact when it chooses a patient.
 */
package ru.galleza.application.model.api.profile;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import ru.galleza.application.model.Gender;

public class OwnerData {

	/**
	 * Serialized as owner; a true value marks the record that the preorder service falls back to
	 * as its default patient.
	 */
	@SerializedName("owner")
	private boolean selectedOwner;
	private String ownerId;
	private String middlename;
	private String firstname;
	private String surnamename;
	private List<OwnerContact> contacts;
	private Date birthDate;
	private String email;
	private String phone;
	/**
	 * Read from the birthdate key; birthDate is a separate field, and nothing here converts
	 * between the two.
	 */
	@SerializedName("birthdate")
	private long birthDateInMillis;
	private int gender;

	public String getMiddlename() {
		return middlename;
	}

	public void setMiddlename(String middlename) {
		this.middlename = middlename;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getSurnamename() {
		return surnamename;
	}

	public void setSurnamename(String surnamename) {
		this.surnamename = surnamename;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public boolean isSelectedOwner() {
		return selectedOwner;
	}

	public void setSelectedOwner(boolean selectedOwner) {
		this.selectedOwner = selectedOwner;
	}

	public List<OwnerContact> getContacts() {
		return contacts;
	}

	public void setContacts(List<OwnerContact> contacts) {
		this.contacts = contacts;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	/**
	 * Joins surname, first name and middle name in that order and skips null parts; trim drops the
	 * trailing space, so surname S with only first name F gives "S F", and all-null parts give an
	 * empty string.
	 */
	public String getFullname() {
		String fullname = "";
		fullname += surnamename != null ? surnamename + " " : "";
		fullname += firstname != null ? firstname + " " : "";
		fullname += middlename != null ? middlename : "";
		return fullname.trim();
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

	/**
	 * Prefers a non-empty email, then a non-empty phone, and returns null when both are null or
	 * empty.
	 */
	public String getEmailOrPhone() {
		if(email != null && !email.isEmpty())
			return email;
		else if(phone != null && !phone.isEmpty())
			return phone;
		else return null;
	}


	public void setEmail(String email) {
		this.email = email;
	}

	public long getBirthDateInMillis() {
		return birthDateInMillis;
	}

	public void setBirthDateInMillis(long birthDateInMillis) {
		this.birthDateInMillis = birthDateInMillis;
	}

	public int getGender() {
		return gender;
	}

	public Gender getGenderRepr() {
		return Gender.fromId(gender);
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	/**
	 * Puts the first name before the surname, the reverse of getFullname, and leaves out the
	 * middle name.
	 */
	public String getDisplayName() {
		return String.format("%s %s", getFirstname(), getSurnamename());
	}
}
