/*
 * Converts byte-ranged numbers between native text and Java Integer values, and formats them for
 * queries and display. Incoming text goes through parseByte, which trims a zero-only fraction,
 * parses the rest as a long and then checks the range -128 to 127. Outgoing values go through
 * toNativeString or toQueryString, which repeat that range check before rendering decimal text.
 * The Object-typed overrides only cast their arguments and delegate to these typed methods.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Boxing;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Formatting;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;

/**
 * This class converts values between the platform and the native data format
 */
public class ByteConverter extends AbstractConverter {

	/**
	 * Shared instance; the class declares no instance fields, so one object can serve every
	 * caller.
	 */
	public static final ByteConverter INSTANCE = new ByteConverter();

	/**
	 * Bounds are held as long so a parsed long can be compared without narrowing it first; each is
	 * also passed to the out-of-range error as the limit that was crossed.
	 */
	private static final long MIN_VALUE = Byte.MIN_VALUE;
	private static final long MAX_VALUE = Byte.MAX_VALUE;

	/**
	 * The argument must be a String, since it is cast directly. Unparseable text yields null when
	 * the field or its native type allows ignored errors, and otherwise throws a syntax error;
	 * numbers beyond the byte range always throw, and the error reports the original untrimmed
	 * text.
	 */
	public Integer parseByte(final Object textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {

		String value = (String) textValue;
		
		// strip trailing zeros of a fraction, and the point itself when nothing remains after it
		if (value.indexOf('.') > -1) {

			// Scan back over trailing zeros: "5.00" stops on the point and becomes "5", while
			// "5.50" stops on the '5', stays unchanged and then fails to parse.
			int pos = value.length() - 1;

			while (pos >= 0 && value.charAt(pos) == '0') {
				--pos;
			}

			// The text holds a point, so the scan stops on it at the latest and pos never drops
			// below zero here.
			if (value.charAt(pos) == '.') {
				value = value.substring(0, pos);
			}

		}
		
		final long value2;
		try {
			// Parsing as a long first means text such as "300" is reported as out of range rather
			// than as a syntax error.
			value2 = Long.valueOf(value).longValue();
		} catch (final NumberFormatException e) {
			if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
				return null;
			} else {
				throw ExceptionFactory.fieldSyntaxError(session, field, e, null);
			}
		}
		// For example "-129" fails here, with -128 given as the bound.
		if (value2 < MIN_VALUE) {
			throw session.getError().fieldValueOutOfRange(textValue, MIN_VALUE);
		}
		if (value2 > MAX_VALUE) {
			throw session.getError().fieldValueOutOfRange(textValue, MAX_VALUE);
		}
		return Boxing.boxInt(value2);
	}

	/**
	 * A null argument throws on unboxing at the first comparison, so callers must pass a value;
	 * 200 is rejected with the bound 127.
	 */
	public Object toNativeString(final Integer textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
		if (textValue < MIN_VALUE) {
			throw session.getError().fieldValueOutOfRange(textValue, MIN_VALUE);
		}
		if (textValue > MAX_VALUE) {
			throw session.getError().fieldValueOutOfRange(textValue, MAX_VALUE);
		}
		return Integer.toString(textValue);
	}

	/**
	 * A null becomes the empty string only under EMPTY_NULL formatting, and the word null under
	 * every other formatting.
	 */
	public Object toQueryString(final Integer textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
		if (textValue == null) {
			if (field.getNativeType().getFormatting() == Formatting.TYPED_LITERAL
					|| field.getNativeType().getFormatting() == Formatting.NULL_LITERAL) {
				return "null";
			} else if (field.getNativeType().getFormatting() == Formatting.EMPTY_NULL) {
				return "";
			}
			return "null";
		}
		if (textValue < MIN_VALUE) {
			throw session.getError().fieldValueOutOfRange(textValue, MIN_VALUE);
		}
		if (textValue > MAX_VALUE) {
			throw session.getError().fieldValueOutOfRange(textValue, MAX_VALUE);
		}
		return Integer.toString(textValue);
	}

	public String formatValue(final Integer textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
		return ValueFormatter.format(textValue);
	}

	/**
	 * Expects a Byte object and widens it to int.
	 */
	@Override
	public int toInt(final Object value, final NativeMetaField field, final RestSession session) throws PhoenixException {
		return ((Byte) value).byteValue();
	}

	@Override
	public Object convertToQuery(final Object value, final NativeMetaField field, final RestSession session) throws PhoenixException {
		return toQueryString((Integer) value, field, session);
	}

	@Override
	public Object convertToNative(final Object value, final NativeMetaField field, final RestSession session) throws PhoenixException {
		return toNativeString((Integer) value, field, session);
	}

	/**
	 * Field and session are cast to their concrete types, so arguments of other types fail with a
	 * ClassCastException.
	 */
	@Override
	public String toString(final Object value, final Object field, final Object session) throws PhoenixException {
		return formatValue((Integer) value, (NativeMetaField) field, (RestSession) session);
	}

	@Override
	public Object toQuery(final Object value, final Object field, final Object session) throws PhoenixException {
		return toQueryString((Integer) value, (NativeMetaField) field, (RestSession) session);
	}

	@Override
	public Object toNative(final Object value, final Object field, final Object session) throws PhoenixException {
		return toNativeString((Integer) value, (NativeMetaField) field, (RestSession) session);
	}

	/**
	 * Entry point for incoming native text; the result is an Integer, not a Byte.
	 */
	@Override
	public Object toJava(final Object value, final Object field, final Object session) throws PhoenixException {
		return parseByte(value, (NativeMetaField) field, (RestSession) session);
	}

}
