package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/**
 * Boxed numbers from the shared caches of ValueConverter, so equal small values are one object.
 */
public final class BoxedValues {

	public static final Integer INTEGER_ZERO = ValueConverter.zeroInteger;
	public static final Long LONG_ZERO = ValueConverter.zeroLong;
	public static final Double DOUBLE_ZERO = ValueConverter.zeroDouble;

	private BoxedValues() {
	}

	public static Integer integerOf(int x) {
		return ValueConverter.internInteger(x);
	}

	/** x must lie in the int range; the value is narrowed. */
	public static Integer integerOfLong(long x) {
		return ValueConverter.internInteger((int) x);
	}

	public static Integer sharedInteger(Integer x) {
		return ValueConverter.canonicalInteger(x);
	}

	public static Long longOf(long x) {
		return ValueConverter.internLong(x);
	}

	public static Long longOfInteger(Integer x) {
		return x == null ? null : ValueConverter.internLong(x.longValue());
	}
}
