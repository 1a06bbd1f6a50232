/*
 * Converts 64-bit column values between text and Long objects. parseLong reads text, stripping a
 * trailing ".0" style fraction first, and returns a Long. formatLong and formatNullable write
 * values back, the latter adding an 'L' suffix when the column type's literal style asks for it.
 * The accessor overrides cast their arguments and route to these helpers. Unlike the byte and
 * integer handlers, it keeps no bounds fields, because the long range is enforced by Long.valueOf
 * itself.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;

public class LongHandler extends AbstractValueConverter {
	/**
	 * Shared instance, created when the class initialises.
	 */
	public static final LongHandler INSTANCE = new LongHandler();

	public LongHandler() {
	}

	/**
	 * Parses text such as "7" or "7.000" into a Long. Input beyond the long range, for example
	 * "9223372036854775808", makes Long.valueOf throw, so it takes the same lenient-null or
	 * syntax-error path as malformed text rather than an out-of-range error.
	 */
	public Long parseLong(final Object value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		String text = (String) value;
		int index;
		long parsed;
		// Strip trailing zeros and a dangling decimal point, e.g. "12.00" becomes "12"
		if (text.indexOf(46) > -1) {
			// The '.' found above bounds this backward walk over trailing zeros.
			for (index = text.length() - 1; index >= 0 && text.charAt(index) == '0'; --index) {
			}

			if (text.charAt(index) == '.') {
				text = text.substring(0, index);
			}
		}

		try {
			Long boxed = Long.valueOf(text);
			parsed = boxed.longValue();
		} catch (NumberFormatException e) {
			if (column.isLenient() || column.getType().allowsInvalidValues()) {
				return null;
			}

			throw PhoenixErrorFactory.createFieldSyntaxError(session, column, e, (String) null);
		}

		// The parsed primitive goes through ValueConverter.internLong to produce the returned
		// Long.
		return ValueConverter.internLong(parsed);
	}

	/**
	 * Plain decimal with no suffix, obtained through the inherited toLong.
	 */
	public Object formatLong(final Long value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		return Long.toString(this.toLong(value, column, session));
	}

	/**
	 * Under the suffixed style, 42 becomes "42L" and null becomes "null". Under other styles, null
	 * maps to "null" or "" by style, and other values are plain decimal.
	 */
	public String formatNullable(final Long value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		// This style writes longs with an 'L' suffix
		if (column.getType().getLiteralStyle() == AbstractColumnType.SUFFIXED_LITERAL) {
			return value == null ? "null" : Long.toString(value.longValue()) + 'L';
		} else {
			if (value == null) {
				if (column.getType().getLiteralStyle() == AbstractColumnType.NULL_LITERAL) {
					return "null";
				}

				if (column.getType().getLiteralStyle() == AbstractColumnType.EMPTY_LITERAL) {
					return "";
				}
			}

			return Long.toString(value.longValue());
		}
	}

	/**
	 * Formatting is left entirely to ValueFormatter.
	 */
	public String toPlainString(final Long value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		return ValueFormatter.format(value);
	}

	@Override
	public Object toDisplayString(final Object value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		return this.formatNullable((Long) value, column, session);
	}

	@Override
	public Object toObject(final Object value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		return this.formatLong((Long) value, column, session);
	}

	/**
	 * These Object-typed overrides cast to Long, NativeColumn and AbstractPhoenixSession, and then
	 * reuse the typed helpers above.
	 */
	@Override
	public String getText(final Object value, final Object column, final Object session) throws PhoenixException {
		return this.toPlainString((Long) value, (NativeColumn) column, (AbstractPhoenixSession) session);
	}

	@Override
	public Object getDisplayString(final Object value, final Object column, final Object session) throws PhoenixException {
		return this.formatNullable((Long) value, (NativeColumn) column, (AbstractPhoenixSession) session);
	}

	@Override
	public Object getObject(final Object value, final Object column, final Object session) throws PhoenixException {
		return this.formatLong((Long) value, (NativeColumn) column, (AbstractPhoenixSession) session);
	}

	@Override
	public Object parseObject(final Object value, final Object column, final Object session) throws PhoenixException {
		return this.parseLong(value, (NativeColumn) column, (AbstractPhoenixSession) session);
	}
}
