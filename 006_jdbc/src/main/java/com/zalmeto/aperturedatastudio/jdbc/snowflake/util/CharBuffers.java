package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * Shared character arrays.
 */
public final class CharBuffers {

	/** No characters, e.g. an empty password. */
	public static final char[] EMPTY = new char[0];

	private CharBuffers() {
	}
}
