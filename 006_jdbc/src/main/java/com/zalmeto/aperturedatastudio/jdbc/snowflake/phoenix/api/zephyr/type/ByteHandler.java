/*
 * Converts byte-sized column values between text and Integer objects, holding every numeric path
 * except toPlainString to the range -128 to 127. parseByte turns incoming text into an Integer.
 * formatByte and formatNullable turn a stored Integer back into text. The overridden toX, getX and
 * parseObject methods cast their arguments and route to those helpers. The shared INSTANCE and the
 * bounds are set in the static block at the end of the class.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;

public class ByteHandler extends AbstractValueConverter {
	/**
	 * Shared instance built in the static block; the class declares no instance fields, so one
	 * object can serve every column.
	 */
	public static final ByteHandler INSTANCE;
	/**
	 * Inclusive bounds, assigned in the static block and checked by parseByte, formatByte and
	 * formatNullable.
	 */
	private static final long MIN_VALUE;
	private static final long MAX_VALUE;

	public ByteHandler() {
	}

	/**
	 * Parses text such as "12" or "12.00" into an Integer. Text that Long.valueOf rejects, for
	 * example "12.5" or a number beyond the long range, gives null for a lenient column or one
	 * whose type allows invalid values, and a field syntax error otherwise. A parsed 200 raises an
	 * out-of-range error that reports the original value and the bound 127.
	 */
	public Integer parseByte(final Object value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		String text = (String) value;
		int index;
		long parsed;
		// Strip trailing zeros and a dangling decimal point, e.g. "12.00" becomes "12"
		if (text.indexOf(46) > -1) {
			// Walks back over trailing '0' characters; for "10.0" it stops at index 2 on the '.',
			// and because the text holds a '.', the walk always stops at or before it.
			for (index = text.length() - 1; index >= 0 && text.charAt(index) == '0'; --index) {
			}

			// Only a bare trailing point is cut, so "12.50" is left as "12.5" and fails to parse
			// below.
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

		if (parsed < MIN_VALUE) {
			throw session.getError().valueOutOfRange(value, Long.valueOf(MIN_VALUE));
		} else if (parsed > MAX_VALUE) {
			throw session.getError().valueOutOfRange(value, Long.valueOf(MAX_VALUE));
		} else {
			return ValueConverter.intFromLong(parsed);
		}
	}

	/**
	 * Writes a stored value as decimal text after the range check, so 127 gives "127" and 128
	 * raises an out-of-range error naming 127.
	 */
	public Object formatByte(final Integer value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		if (value.intValue() < MIN_VALUE) {
			throw session.getError().valueOutOfRange(value, Long.valueOf(MIN_VALUE));
		} else if (value.intValue() > MAX_VALUE) {
			throw session.getError().valueOutOfRange(value, Long.valueOf(MAX_VALUE));
		} else {
			return Integer.toString(this.toInt(value, column, session));
		}
	}

	/**
	 * For null, the column type's literal style picks the text: "null" for the suffixed or null
	 * styles, an empty string for the empty style; non-null values get the same range check as
	 * formatByte.
	 */
	public Object formatNullable(final Integer value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		if (value == null) {
			if (column.getType().getLiteralStyle() == AbstractColumnType.SUFFIXED_LITERAL || column.getType().getLiteralStyle() == AbstractColumnType.NULL_LITERAL) {
				return "null";
			}

			if (column.getType().getLiteralStyle() == AbstractColumnType.EMPTY_LITERAL) {
				return "";
			}
		}

		if (value.intValue() < MIN_VALUE) {
			throw session.getError().valueOutOfRange(value, Long.valueOf(MIN_VALUE));
		} else if (value.intValue() > MAX_VALUE) {
			throw session.getError().valueOutOfRange(value, Long.valueOf(MAX_VALUE));
		} else {
			return Integer.toString(value.intValue());
		}
	}

	/**
	 * Delegates straight to ValueFormatter with no range check, unlike the other two formatters.
	 */
	public String toPlainString(final Integer value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		return ValueFormatter.format(value);
	}

	/**
	 * Narrows any Number to int; formatByte calls this only after its range check has passed.
	 */
	@Override
	public int toInt(final Object value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		return ((Number) value).intValue();
	}

	@Override
	public Object toDisplayString(final Object value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		return this.formatNullable((Integer) value, column, session);
	}

	@Override
	public Object toObject(final Object value, final NativeColumn column, final AbstractPhoenixSession session) throws PhoenixException {
		return this.formatByte((Integer) value, column, session);
	}

	/**
	 * The Object-typed getters below mirror the typed overrides above, casting column and session
	 * before delegating; an argument of the wrong class raises ClassCastException.
	 */
	@Override
	public String getText(final Object value, final Object column, final Object session) throws PhoenixException {
		return this.toPlainString((Integer) value, (NativeColumn) column, (AbstractPhoenixSession) session);
	}

	@Override
	public Object getDisplayString(final Object value, final Object column, final Object session) throws PhoenixException {
		return this.formatNullable((Integer) value, (NativeColumn) column, (AbstractPhoenixSession) session);
	}

	@Override
	public Object getObject(final Object value, final Object column, final Object session) throws PhoenixException {
		return this.formatByte((Integer) value, (NativeColumn) column, (AbstractPhoenixSession) session);
	}

	@Override
	public Object parseObject(final Object value, final Object column, final Object session) throws PhoenixException {
		return this.parseByte(value, (NativeColumn) column, (AbstractPhoenixSession) session);
	}

	static {
		// INSTANCE is created before the bounds are assigned, which works because the constructor
		// reads neither bound.
		INSTANCE = new ByteHandler();
		MIN_VALUE = -128L;
		MAX_VALUE = 127L;
	}
}
