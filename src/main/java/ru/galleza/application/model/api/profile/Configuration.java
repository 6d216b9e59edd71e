/*
 * Holds one loyalty flag, which is false until set, with a plain getter and setter.
 */
package ru.galleza.application.model.api.profile;

public class Configuration {

	boolean loyaltyEnabled;

	public boolean isLoyaltyEnabled() {
		return loyaltyEnabled;
	}

	public void setLoyaltyEnabled(boolean loyaltyEnabled) {
		this.loyaltyEnabled = loyaltyEnabled;
	}

}
