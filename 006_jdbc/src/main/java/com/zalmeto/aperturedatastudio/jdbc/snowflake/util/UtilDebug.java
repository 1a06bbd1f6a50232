package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * Internal consistency checks: a failed check is a driver fault and throws AssertionError.
 */
public final class UtilDebug {

	private UtilDebug() {
	}

	public static void assertCondition(String message, boolean condition) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	public static void assertTrue(String message, boolean condition) {
		assertCondition(message, condition);
	}
}
