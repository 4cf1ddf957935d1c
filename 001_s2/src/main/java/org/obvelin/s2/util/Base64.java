package org.obvelin.s2.util;

/**
 * Standard Base64, handing on to java.util.Base64. encode gives one line,
 * decode ignores line breaks.
 */
public class Base64 {

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
