/*
 * Parses the country code resource into CountryCode entries, and turns a raw phone field holding
 * one or several numbers into display text or into a single dialable string. Both phone methods
 * split on commas first, else on semicolons. Numbers beginning with "(", "0", "9" or "-" get the
 * phone prefix of the country set in Settings.
 */
package ru.galleza.application.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.fragments.CountryCodeDialog;

public class PhoneUtils {
	
	public static List<CountryCodeDialog.CountryCode> getCodes (Context context) {
		
		String[] codeArray = context.getResources().getStringArray(R.array.country_codes);
		List<CountryCodeDialog.CountryCode> result = new ArrayList<CountryCodeDialog.CountryCode>();
		
		for (String countryCode : codeArray) {		
			// Each resource entry must hold at least three ":"-separated fields with an integer
			// second field; otherwise indexing or Integer.valueOf throws and the whole list fails.
			final String[] fields = countryCode.split(":");
			result.add(new CountryCodeDialog.CountryCode(fields[0], Integer.valueOf(fields[1]), fields[2]));			
		}
		
		return result;
	}
	
	public static String composePhonesLabel (String cell) {
		
		List<String> phoneArray = new ArrayList<String>();

		if (cell == null) {
			return "";
		}
		
		if (cell.equals("")) {
			return "";
		}
		
		// Commas win over semicolons, so "111;222,333" yields "111;222" and "333" rather than
		// three numbers.
		if (cell.contains(",")) {			
			String[] ph = cell.split(",");			
			if (ph != null) {
				phoneArray.addAll(Arrays.asList(ph));				
			}			
		} else if (cell.contains(";")) {
			String[] ph = cell.split(";");
			if (ph != null) {				
				phoneArray.addAll(Arrays.asList(ph));
			}			
		} else {
			phoneArray.add(cell);
		}
		
		StringBuilder formatedString = new StringBuilder();
		
		for (int i = 0; i < phoneArray.size(); i++) {
			// Trimming lets a piece like " 095..." left after a comma split still match the prefix
			// test.
			final String currentPhone = phoneArray.get(i).trim();
			String formatedPhone = currentPhone;			
			
			if (formatedPhone.startsWith("(") || 
				formatedPhone.startsWith("0") || 
				formatedPhone.startsWith("9") || 
				formatedPhone.startsWith("-")) {

				// Here the prefix is joined with a space and the number's punctuation is kept,
				// unlike formatPhone, which joins without a space and strips punctuation.
				formatedPhone = new Settings(GallezaApp.getContext()).getCountryEnum().getPhonePreffix()
						+ " " + 
						formatedPhone;
			}
			
			formatedString.append(formatedPhone);
			// The separator goes only between entries, so "a,b" becomes "a, b" with no trailing
			// comma.
			if (i < phoneArray.size()-1) {
				formatedString.append(", ");
			}
		}
		
		return formatedString.toString();
	}
	
	public static String formatPhone (String cell) {
		String phoneToAdd = null;
		
		// Unlike composePhonesLabel, null or empty input yields null rather than "".
		if (cell == null) {
			return null;
		}
		
		if (cell.equals("")) {
			return null;
		}
		
		if (cell.contains(",")) {			
			String[] ph = cell.split(",");			
			// Only the first number is kept, and it is not trimmed before the prefix test.
			phoneToAdd = ph[0];					
		} else if (cell.contains(";")) {
			String[] ph = cell.split(";");			
			phoneToAdd = ph[0];			
		} else {
			phoneToAdd = cell;
		}
		
		if (phoneToAdd.startsWith("(") || 
				phoneToAdd.startsWith("0") || 
				phoneToAdd.startsWith("9") || 
				phoneToAdd.startsWith("-")) {

			phoneToAdd = new Settings(GallezaApp.getContext()).getCountryEnum().getPhonePreffix()
						+ 
					phoneToAdd;						
		}
		
		// For example "(495) 123-45-67" first gets the prefix, because it starts with "(", and
		// then loses brackets, dashes and spaces, ending as the prefix followed by "4951234567".
		return phoneToAdd.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
	}
}
