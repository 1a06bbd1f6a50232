package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type;

/**
 * Hexadecimal digit helpers.
 */
public class HexUtil {
	/**
	 * @return the value 0-15 of a hex digit character, or -1 if it is not one
	 */
	public static int digitValue(int c) {
		return Character.digit(c, 16);
	}
}
