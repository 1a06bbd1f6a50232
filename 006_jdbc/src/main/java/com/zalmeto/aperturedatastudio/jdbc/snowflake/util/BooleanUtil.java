package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * Reads a setting's text as a flag, with the words BooleanStrings accepts; null is neither true nor
 * false.
 */
public final class BooleanUtil {

	private BooleanUtil() {
	}

	public static boolean isTrue(String value) {
		return BooleanStrings.isTrue(value);
	}

	public static boolean isFalse(String value) {
		return BooleanStrings.isFalse(value);
	}
}
