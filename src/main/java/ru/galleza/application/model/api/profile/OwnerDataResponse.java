/*
 * Holds a list of OwnerData records under ownerList, which stays null until it is set.
 */
package ru.galleza.application.model.api.profile;

import java.util.List;

public class OwnerDataResponse {

	private List<OwnerData> ownerList;

	public List<OwnerData> getOwnerList() {
		return ownerList;
	}

	public void setOwnerList(List<OwnerData> ownerList) {
		this.ownerList = ownerList;
	}
}
