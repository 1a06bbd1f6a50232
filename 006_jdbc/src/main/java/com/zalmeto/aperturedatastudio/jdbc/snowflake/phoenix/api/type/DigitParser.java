/*
 * Parses an optional sign and then the leading decimal digits of chars[pos, pos + len), stopping
 * at the first non-digit, so an empty range or one without digits gives 0. The sign is applied to
 * each digit, so "-2147483648" reaches Integer.MIN_VALUE without passing through +2147483648.
 * parseLong does the same in a long.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

public class DigitParser {

	public static int parseInt(char[] chars, int pos, int len) {
		int sign = 1;
		int base = 10;
		int code_zero = 0x30;
		int n = 0;
		int i = pos;
		int end = pos + len;
		if (i < end) {
			if (chars[i] == '-') {
				sign = -1;
				++i;
			} else if (chars[i] == '+') {
				++i;
			}
		}
		while (i < end) {
			char ch = chars[i++];
			if (ch >= '0' && ch <= '9') {
				n = (n * base + sign * (ch - code_zero));
			} else {
				break;
			}
		}
		return n;
	}

	public static long parseLong(char[] chars, int pos, int len) {
		int sign = 1;
		int base = 10;
		int code_zero = 0x30;
		long n = 0;
		int i = pos;
		int end = pos + len;
		if (i < end) {
			if (chars[i] == '-') {
				sign = -1;
				++i;
			} else if (chars[i] == '+') {
				++i;
			}
		}
		while (i < end) {
			char ch = chars[i++];
			if (ch >= '0' && ch <= '9') {
				n = (n * base + sign * (ch - code_zero));
			} else {
				break;
			}
		}
		return n;
	}

}
