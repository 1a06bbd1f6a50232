/*
 * Parses a leading, optionally signed run of decimal digits from a char range into an int or long.
 * Parsing stops at the first non-digit, so a range with no digits, or an empty one, yields 0.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

public class NumericParser {

	public static int parseInt(char[] chars, int offset, int length) {
		int number= 0;
		int end= offset + length;
		boolean negative = false;
		if (offset < end) {
			if (chars[offset] == '-') {
				negative = true;
				offset++;
			}
			else if (chars[offset] == '+') {
				offset++;
			}
		}
		int pos= offset;
		while (pos < end) {
			char cur = chars[pos++];
			if (cur < '0' || cur > '9')
				break;
			
			number *= 10;
			// Negative numbers are built by subtraction so the type's minimum value can be parsed;
			// for example "-42" goes -4, then -42.
			number += negative ? ('0'- cur) : (cur - '0');
		}
		return number;
	}

	public static long parseLong(char[] chars, int offset, int length) {
		long number= 0;
		int end= offset + length;
		boolean negative = false;
		if (offset < end) {
			if (chars[offset] == '-') {
				negative = true;
				offset++;
			}
			else if (chars[offset] == '+') {
				offset++;
			}
		}
		int pos= offset;
		while (pos < end) {
			char cur = chars[pos++];
			if (cur < '0' || cur > '9')
				break;
			
			number *= 10;
			number += negative ? ('0'- cur) : (cur - '0');
		}
		return number;
	}

}
