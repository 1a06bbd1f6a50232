/*
 * Converts string column values, cutting the text to the field's precision when producing Java or
 * native values. It quotes the text for queries only when the field's native formatting is the
 * date or time constant. The typed convertTo* methods and the Object-typed to* methods cast their
 * arguments and delegate to the same helpers, so both paths behave the same.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;

public class StringType extends AbstractTypeConverter {
	public static final StringType instance = new StringType();

	/**
	 * Keeps at most getPrecision() characters and then wraps the text through
	 * NumericValues.fromString. With precision 5, "abcdefg" becomes "abcde", while text no longer
	 * than the precision passes through unchanged.
	 */
	public String toJavaValue (Object value, NativeMetaField metaField, RestSession session) throws PhoenixException  {
		String fieldValue = (String)value;
		if (fieldValue.length() > metaField.getPrecision()) {
			// Restrict characters to field precision
			fieldValue = fieldValue.substring(0, metaField.getPrecision());
		}
		return NumericValues.fromString(fieldValue);
	} /* toJavaValue() */

    /**
     * Applies the same cut as toJavaValue but returns the plain String; the native-value entry
     * points use it.
     */
    public Object truncate(String fieldValue, NativeMetaField metaField, RestSession session)
            throws PhoenixException {
        if (fieldValue.length() > metaField.getPrecision()) {
            // Restrict characters to field precision
            fieldValue = fieldValue.substring(0, metaField.getPrecision());
        }
        return fieldValue;
    }

	/**
	 * Add quotes to string value.
	 */
	public String quote (String fieldValue, NativeMetaField metaField, RestSession session) throws PhoenixException {
		// Formatting is compared by reference against the shared constants, so only those exact
		// objects select SQL-style quoting.
		if (metaField.getNativeType().getFormatting() == BaseColumnType.DATE_FORMAT
		 || metaField.getNativeType().getFormatting() == BaseColumnType.TIME_FORMAT) {
			if (fieldValue == null) {
				return "null";
			}
			// Skips the replace when there is no quote to escape.
			if (fieldValue.indexOf('\'') == -1) {
				return '\'' + fieldValue + '\'';
			}
			// Each embedded quote is doubled, so it's becomes 'it''s'.
			return '\'' + fieldValue.replace("'","''") + '\'';
		}
		// For formats other than date and time, the text is returned unquoted and null becomes
		// empty text.
		return (fieldValue == null ? "" : fieldValue);
	} /* quote() */

	/**
	 * Format value for display.
	 */
	public String toDisplayString (String fieldValue, NativeMetaField metaField, RestSession session) throws PhoenixException {
		return ValueFormatter.formatDisplay(fieldValue, 128);
	} /* toDisplayString() */

	@Override
	public Object convertToQuery (Object value, NativeMetaField metaField, RestSession session) throws PhoenixException {
		return quote((String)value, metaField, session);
	}

	@Override
	public Object convertToNative (Object value, NativeMetaField metaField, RestSession session) throws PhoenixException {
		return truncate((String)value, metaField, session);
	}

	@Override
	public String toString (Object value, Object metaField, Object session) throws PhoenixException {
		return toDisplayString((String)value, (NativeMetaField)metaField, (RestSession)session);
	}

	@Override
	public Object toQuery (Object value, Object metaField, Object session) throws PhoenixException {
		return quote((String)value, (NativeMetaField)metaField, (RestSession)session);
	}

	@Override
	public Object toNative (Object value, Object metaField, Object session) throws PhoenixException {
		return truncate((String)value, (NativeMetaField)metaField, (RestSession)session);
	}

	/**
	 * Requires a non-null String, because toJavaValue reads its length before any other check.
	 */
	@Override
	public Object toJava (Object value, Object metaField, Object session) throws PhoenixException {
		return toJavaValue(value, (NativeMetaField)metaField, (RestSession)session);
	}

} /* class StringType */
