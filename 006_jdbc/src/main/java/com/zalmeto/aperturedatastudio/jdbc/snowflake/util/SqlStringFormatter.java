package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * Constants of SQL text handling.
 */
public final class SqlStringFormatter {

	/** No characters: the value of an empty secret. */
	public static final char[] EMPTY_CHARS = new char[0];

	private SqlStringFormatter() {
	}
}
