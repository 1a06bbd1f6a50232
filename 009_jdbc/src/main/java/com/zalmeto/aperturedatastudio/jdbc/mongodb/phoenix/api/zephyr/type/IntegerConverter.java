/*
 * Converts int-ranged numbers between native text and Java Integer values, and formats them for
 * queries and display. parseInteger trims a zero-only fraction, parses the text as a long and
 * checks it against the int range. toNativeString and toQueryString check the range again and
 * render decimal text, and toQueryString also chooses how a null is written from the field's
 * formatting. The Object-typed overrides cast their arguments and delegate to these typed methods.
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
public class IntegerConverter extends AbstractConverter {

	/**
	 * Shared instance; the class declares no instance fields, so one object can serve every
	 * caller.
	 */
	public static final IntegerConverter INSTANCE = new IntegerConverter();

    /**
     * Bounds are widened to long so a parsed value outside the int range, such as 3000000000,
     * compares correctly instead of overflowing.
     */
    private static final long MIN_VALUE = Integer.MIN_VALUE;
    private static final long MAX_VALUE = Integer.MAX_VALUE;

    /**
     * The argument must be a String, since it is cast directly. Bad text yields null for lenient
     * fields or types and throws a syntax error otherwise; numbers beyond the int range always
     * throw.
     */
    public Integer parseInteger(final Object textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
    	
		String value = (String) textValue;
		// strip trailing zeros of a fraction, and the point itself when nothing remains after it
		if (value.indexOf('.') > -1) {

			// Scan back over trailing zeros, so "12.000" becomes "12", while "12.50" keeps its
			// point and fails to parse below.
			int pos = value.length() - 1;

			while (pos >= 0 && value.charAt(pos) == '0') {
				--pos;
			}

			// A point is always present, so the scan stops on it at the latest and pos stays
			// non-negative.
			if (value.charAt(pos) == '.') {
				value = value.substring(0, pos);
			}

		}
		
        final long value2;
        try {
            // Long.valueOf accepts only an optional sign and decimal digits, so any point or other
            // character left over ends up in the catch block.
            value2 = Long.valueOf(value).longValue();
        } catch (final NumberFormatException e) {
            // Either the field's own setting or its native type's setting is enough to turn a
            // syntax error into a null result.
            if (field.canIgnoreError() || field.getNativeType().isErrorIgnorable()) {
                return null;
            } else {
                throw ExceptionFactory.fieldSyntaxError(session, field, e, null);
            }
        }
        // The error carries the trimmed text, so "3000000000.0" is reported as "3000000000".
        if (value2 < MIN_VALUE) {
            throw session.getError().fieldValueOutOfRange(value, MIN_VALUE);
        }
        if (value2 > MAX_VALUE) {
            throw session.getError().fieldValueOutOfRange(value, MAX_VALUE);
        }
        return Boxing.boxInt(value2);
    }

    /**
     * A null argument throws on unboxing before any check; after the range check the value is
     * rendered through the inherited toInt.
     */
    public Object toNativeString(final Integer textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
        if (textValue < MIN_VALUE) {
            throw session.getError().fieldValueOutOfRange(textValue, MIN_VALUE);
        }
        if (textValue > MAX_VALUE) {
            throw session.getError().fieldValueOutOfRange(textValue, MAX_VALUE);
        }
        return Integer.toString(toInt(textValue, field, session));
    }

    /**
     * A null becomes the empty string only under EMPTY_NULL formatting, and the word null under
     * every other formatting; non-null values are written as plain decimal digits.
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

    /**
     * Display text comes from ValueFormatter and does not depend on the field or the session.
     */
    public String formatValue(final Integer textValue, final NativeMetaField field, final RestSession session) throws PhoenixException {
        return ValueFormatter.format(textValue);
    }

    @Override
    public Object convertToQuery(final Object value, final NativeMetaField field, final RestSession session) throws PhoenixException {
        return toQueryString((Integer) value, field, session);
    }

    @Override
    public Object convertToNative(final Object value, final NativeMetaField field, final RestSession session) throws PhoenixException {
        return toNativeString((Integer) value, field, session);
    }

    @Override
    public String toString(final Object value, final Object field, final Object session) throws PhoenixException {
        return formatValue((Integer) value, (NativeMetaField) field, (RestSession) session);
    }

    @Override
    public Object toQuery(final Object value, final Object field, final Object session) throws PhoenixException {
        return toQueryString((Integer) value, (NativeMetaField) field, (RestSession) session);
    }

    /**
     * Field and session are cast to their concrete types before delegating, so arguments of other
     * types fail with a ClassCastException.
     */
    @Override
    public Object toNative(final Object value, final Object field, final Object session) throws PhoenixException {
        return toNativeString((Integer) value, (NativeMetaField) field, (RestSession) session);
    }

    /**
     * Entry point for incoming native text.
     */
    @Override
    public Object toJava(final Object value, final Object field, final Object session) throws PhoenixException {
        return parseInteger(value, (NativeMetaField) field, (RestSession) session);
    }

}
