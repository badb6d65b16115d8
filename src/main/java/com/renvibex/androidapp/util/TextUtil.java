package com.renvibex.androidapp.util;

import com.renvibex.androidlib.util.StringOperation;

/**
 * Normalizes text so that typed input and station names can be compared.
 */
public class TextUtil {
	
	/**
	 * convert an input CharSequence
	 * @param input the value to convert
	 * @return the value converted
	 */
	public static String convertInput(CharSequence input){
		// Non-ASCII characters are dropped before lowercasing. "saint" is replaced only after
		// lowercasing, so "Saint" also becomes "st".
		return (((StringOperation.transform(input.toString(), 16)).toString().replaceAll("[^\\p{ASCII}]", "")).toLowerCase()).toString().replaceAll("-", "").replaceAll(" ", "").replace("saint", "st");
	}
	
	/**
	 * convert an input CharSequence without replacing "saint" by "st"
	 * @param input the value to convert
	 * @return the value converted
	 */
	public static String convertWithoutReplace(CharSequence input){
		return (((StringOperation.transform(input.toString(), 16)).toString().replaceAll("[^\\p{ASCII}]", "")).toLowerCase()).toString().replaceAll("-", "").replaceAll(" ", "");
	}

}
