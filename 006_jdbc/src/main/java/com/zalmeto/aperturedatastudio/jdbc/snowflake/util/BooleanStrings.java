package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * The spellings of a boolean option value, compared ignoring case and surrounding blanks: true,
 * yes, on, 1 and false, no, off, 0.
 */
public final class BooleanStrings {

	private static final String[] TRUE = { "true", "yes", "on", "1" };
	private static final String[] FALSE = { "false", "no", "off", "0" };

	private BooleanStrings() {
	}

	/** 10 to the power of the index, 10^0 to 10^9. */
	public static final int[] POWERS_OF_TEN = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

	public static boolean isTrueString(String value) {
		return isTrue(value);
	}

	public static boolean isFalseString(String value) {
		return isFalse(value);
	}

	public static boolean isTrue(String value) {
		return matches(value, TRUE);
	}

	public static boolean isFalse(String value) {
		return matches(value, FALSE);
	}

	/** TRUE or FALSE for a known spelling, null for any other value. */
	public static Boolean toBoolean(String value) {
		return isTrue(value) ? Boolean.TRUE : isFalse(value) ? Boolean.FALSE : null;
	}

	private static boolean matches(String value, String[] spellings) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		for (String s : spellings) {
			if (s.equalsIgnoreCase(v)) {
				return true;
			}
		}
		return false;
	}
}
