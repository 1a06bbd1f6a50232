package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/**
 * Integer text without exceptions: a parse that finds no number gives -1.
 */
public final class IntParser {

	private IntParser() {
	}

	/** The decimal number text stands for, or -1 for null, empty or non-numeric text. */
	public static int parse(String text) {
		if (text == null) {
			return -1;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The number the leading decimal digits of text make; 0 when it does not start with one. */
	public static int parseLeadingInt(String text) {
		int value = 0;
		for (int i = 0; i < text.length() && Character.isDigit(text.charAt(i)); i++) {
			value = value * 10 + Character.digit(text.charAt(i), 10);
		}
		return value;
	}

	/** The number in length digits of text from offset in radix, or -1 when one is not a digit. */
	public static int parse(int radix, String text, int offset, int length) {
		if (offset < 0 || offset + length > text.length()) {
			return -1;
		}
		int value = 0;
		for (int i = offset; i < offset + length; i++) {
			int d = Character.digit(text.charAt(i), radix);
			if (d < 0) {
				return -1;
			}
			value = value * radix + d;
		}
		return value;
	}

	/** value in radix, upper-case digits, padded in front with zeros to width. */
	public static String format(long value, int radix, int width) {
		String digits = Long.toString(value, radix).toUpperCase();
		StringBuilder sb = new StringBuilder(Math.max(width, digits.length()));
		for (int i = digits.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(digits).toString();
	}

	public static String formatPadded(long value, int radix, int width) {
		return format(value, radix, width);
	}
}
