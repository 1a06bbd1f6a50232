package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.util;

/**
 * Reads yes/no option values.
 */
public class TextUtils {
	public static boolean isTrue(String s) {
		return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1") || s.equalsIgnoreCase("on"));
	}

	public static boolean isFalse(String s) {
		return s != null && (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0") || s.equalsIgnoreCase("off"));
	}
}
