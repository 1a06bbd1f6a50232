package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type;

/**
 * Conversions between value representations.
 */
public class TypeConverter {
	public static long toMillis(TimeValue value) {
		return value.getMillis();
	}
}
