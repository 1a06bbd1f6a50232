/*
 * Converts between native text and Java Long values, with no range check beyond the limits of long
 * parsing itself. parseLong trims a zero-only fraction from incoming text and parses the rest.
 * toQueryString renders literals whose form depends on the field's formatting, and toNativeString
 * renders plain decimal text. The Object-typed overrides cast their arguments and delegate to
 * these typed methods.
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
public class LongConverter extends AbstractConverter {

	/**
	 * Shared instance; the class declares no instance fields.
	 */
	public static final LongConverter INSTANCE = new LongConverter();

	/**
	 * Text that overflows a long, such as 9223372036854775808, fails in Long.valueOf and takes the
	 * same path as malformed text: null for lenient fields or types, and a syntax error otherwise.
	 */
	public Long parseLong(final Object textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
		String value =  (String) textValue;
		// strip trailing zeros of a fraction, and the point itself when nothing remains after it
		if (value.indexOf('.') > -1) {

			// Scan back over trailing zeros, so "7.0" becomes "7"; a nonzero fraction leaves the
			// text unchanged and it fails to parse.
			int pos = value.length() - 1;

			while (pos >= 0 && value.charAt(pos) == '0') {
				--pos;
			}

			if (value.charAt(pos) == '.') {
				value = value.substring(0, pos);
			}

		}
		
		final long value2;
		try {
			value2 = Long.valueOf(value).longValue();
		} catch (final NumberFormatException e) {
			if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
				return null;
			} else {
				throw ExceptionFactory.fieldSyntaxError(session, field, e, null);
			}
		}
		return Boxing.boxLong(value2);
	}

	/**
	 * The conversion to long is done by the inherited toLong before the value is rendered as
	 * decimal text.
	 */
	public Object toNativeString(final Long textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
		return Long.toString(toLong(textValue, field, session));
	}

	public String toQueryString(final Long textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
		// Under TYPED_LITERAL a value gets an L suffix, so 42 becomes "42L", while null stays the
		// bare word null.
		if (field.getNativeType().getFormatting() == Formatting.TYPED_LITERAL)
			return (textValue == null ? "null" : Long.toString(textValue.longValue()) + 'L');
		else {
			// For the other formattings a null becomes empty only under EMPTY_NULL; any other null
			// is written as the word null.
			if (textValue == null) {
				if (field.getNativeType().getFormatting() == Formatting.NULL_LITERAL) {
					return "null";
				} else if (field.getNativeType().getFormatting() == Formatting.EMPTY_NULL) {
					return "";
				}
				return "null";
			}
			return Long.toString(textValue.longValue());
		}
	}

	/**
	 * Display text comes from ValueFormatter and does not depend on the field or the session.
	 */
	public String formatValue(final Long textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
		return ValueFormatter.format(textValue);
	}

	@Override
	public Object convertToQuery(final Object value, final NativeMetaField field, final RestSession session) throws PhoenixException {
		return toQueryString((Long) value, field, session);
	}

	@Override
	public Object convertToNative(final Object value, final NativeMetaField field, final RestSession session) throws PhoenixException {
		return toNativeString((Long) value, field, session);
	}

	@Override
	public String toString(final Object value, final Object field, final Object session) throws PhoenixException {
		return formatValue((Long) value, (NativeMetaField) field, (RestSession) session);
	}

	@Override
	public Object toQuery(final Object value, final Object field, final Object session) throws PhoenixException {
		return toQueryString((Long) value, (NativeMetaField) field, (RestSession) session);
	}

	@Override
	public Object toNative(final Object value, final Object field, final Object session) throws PhoenixException {
		return toNativeString((Long) value, (NativeMetaField) field, (RestSession) session);
	}

	/**
	 * Entry point for incoming native text; the result is always a Long or null.
	 */
	@Override
	public Object toJava(final Object value, final Object field, final Object session) throws PhoenixException {
		return parseLong(value, (NativeMetaField) field, (RestSession) session);
	}
}
