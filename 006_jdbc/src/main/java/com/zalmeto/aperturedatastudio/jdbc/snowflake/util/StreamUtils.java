package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * Byte and stream helpers.
 */
public final class StreamUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private StreamUtils() {
	}

	/** Two upper-case hex digits for b. */
	public static String toHex(byte b) {
		return new String(new char[] { HEX[(b >> 4) & 0xF], HEX[b & 0xF] });
	}
}
