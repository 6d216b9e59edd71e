/*
 * Formats prices as text with the integer digits grouped in threes by spaces, followed by a
 * currency word from a string resource, and strips that word back off. The template fields are
 * static and filled lazily by initTemplate from the application context. The double overloads
 * truncate to an integer first, while the float overload keeps up to two decimals.
 */
package ru.galleza.application.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;

public class PricesUtil {
	public static String templateS = "%d";
	public static String templateSymbolFPostfix;
	public static String templateSymbolF;

	public static CharSequence convertPriceToStringWithCurrencies (double price) {				
		initTemplate();
		
		if (price < 0) {
			return "";
		}
		
		// The cast truncates toward zero, so 1234.99 is grouped as "1234" and becomes "1 234" plus
		// the word.
		return convertPriceToStringWithCurrencies(String.format(templateS, (int)price));
	}
	
	public static CharSequence convertPriceToString (double price) {
		initTemplate();
		
		if (price < 0) {
			return "";
		}
		
		return String.format(templateS, (int)price);
	}
	
	private static void initTemplate() {		
		// templateSymbolF serves as the "already loaded" flag because initTemplate sets both
		// template fields together.
		if (templateSymbolF == null) {
			templateSymbolFPostfix = GallezaApp.getContext().getString(R.string.price_template);
			templateSymbolF = "%s " + templateSymbolFPostfix; 
		}
	}
	
	public static CharSequence convertPriceToStringWithCurrencies (float price) {
		
		// Locale.US guarantees a '.' decimal separator, which the String overload splits on, and
		// "#.##" drops trailing zeros, so 1234.5f becomes "1234.5".
		DecimalFormat f = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
	    
	    return convertPriceToStringWithCurrencies(f.format(price));
	}
	
	public static CharSequence convertPriceToStringWithCurrencies (String finalResult) {
		
		String[] tmp = finalResult.split("\\.");
		if (tmp.length == 0) {
			tmp = new String[]{finalResult};
		}
	    
	    // The first group takes the leftover digits: "1234567" has length 7, so offset 1 gives
	    // "1", then " 234" and " 567".
	    int offset = tmp[0].length() % 3;
	    
	    StringBuilder info = new StringBuilder(tmp[0].substring(0, offset));
	    
	    while (offset < tmp[0].length()) {
	    	info.append(' ').append(tmp[0].substring(offset, offset + 3));
	    	offset += 3;
	    }
	    
	    // When the digit count is a multiple of three, offset starts at 0, so the first append
	    // leaves a leading space, as in "123456" becoming " 123 456", which is removed here.
	    if (info.charAt(0) == ' ') {
	    	info.delete(0, 1);
	    }
	    
	    // The fraction is reattached unchanged, so "1234.5" becomes "1 234.5" before the word is
	    // added.
	    if (finalResult.contains(".")) {
	    	info.append('.');
	    	
	    	if (tmp.length > 1) {
	    		info.append(tmp[1]);
	    	}
	    }
	    
	    initTemplate();
	    
	    return String.format(templateSymbolF, info).toString();
	}

	public static String getOnlyPrice(String price) {		
		// templateSymbolFPostfix is set only by initTemplate, so a formatting call must come
		// before this one.
		int index = price.indexOf(templateSymbolFPostfix);
		if (index == -1) {
			// слова не нашлось, ищем первый нецифровой символ с начала
			
			for (int i = 0; i < price.length(); i ++) {
				// The fallback keeps the leading run of digits and dots, so "250.5 x" gives
				// "250.5".
				if (((price.charAt(i) < '0') || (price.charAt(i) > '9')) && (price.charAt(i) != '.')) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				return price.substring(0, index);
			} else {
				return price;
			}
		} else {
			// Everything before the word is returned, including the space from the template, so "1
			// 234 word" gives "1 234 ".
			return price.substring(0, index);
		}		
	}

	public static String convertPriceToStringOnlyPrice(
			double convert_standard_2_klinika) {
		// Multiplying by 100 and casting truncates rather than rounds, so 12.349 becomes 1234 and
		// then 12.34.
		int tmp = (int)(convert_standard_2_klinika*100);
		convert_standard_2_klinika = ((double)tmp)/100;
				
		return new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(convert_standard_2_klinika); 
	}
}
