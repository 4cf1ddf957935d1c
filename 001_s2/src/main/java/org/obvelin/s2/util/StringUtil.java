package org.obvelin.s2.util;

/**
 * This string util is mainly used to process string
 */
public class StringUtil {
	
	/**
	 * If the input is null , convert it to ""
	 */
	public static String convertNull(String input){
		if(input != null){
			return input;
		}
		return "";
	}
}
