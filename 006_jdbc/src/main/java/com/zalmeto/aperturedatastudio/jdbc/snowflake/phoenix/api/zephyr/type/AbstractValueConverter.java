package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeAccessor;

import java.math.BigDecimal;

/**
 * Base class for converting values of a particular phoenix type.
 *
 * <p>Subclasses override the conversions their type needs; the defaults
 * cast the native value or use its {@code toString()} form.</p>
 */
public abstract class AbstractValueConverter<T> implements TypeAccessor {

	// Revision footprint
	static String footprint = "" +
		"$Revision$";

	//
	// Public instance methods
	//

	/**
	 * Append a native value to the text string builder.
	 *
	 * @param sb The destination text
	 * @param value The native value to append, or null for {@code <NULL>}
	 * @param column The column of the value
	 */
	public void appendValue(
		StringBuilder sb, String value, NativeColumn column) {

		// A null value is written as the marker text <NULL>, so a null and the literal string
		// "<NULL>" produce the same output.
		if (value == null)
			sb.append("<NULL>");
		else
			sb.append(value);
	}

	/**
	 * Convert a native value to a standard java Object.
	 *
	 * <p>By default this returns the value's text form.</p>
	 */
	public Object toObject(T value,
		NativeColumn column, AbstractPhoenixSession session)
		throws PhoenixException {

		// A null value throws NullPointerException here, so subclasses that accept null must
		// override this.
		return value.toString();
	}

	/**
	 * Get a value for the given row; not supported by default.
	 *
	 * @throws RuntimeException always
	 */
	public Object getLongValue(String value, long rowId,
		NativeColumn column, AbstractPhoenixSession session)
		throws PhoenixException {

		// Every call fails. The exception is unchecked, so it is not covered by the
		// PhoenixException clause.
		throw new RuntimeException("getLongValue() not supported");
	}

	/**
	 * Get the native boolean representation of the native data.
	 *
	 * @return the value cast to Boolean
	 */
	public boolean toBoolean(Object value,
		NativeColumn column, AbstractPhoenixSession session)
		throws PhoenixException {

		// This is an unboxing cast. Another type throws ClassCastException and null throws
		// NullPointerException, not PhoenixException.
		return (Boolean)value;
	}

	/**
	 * Get the native int representation of the native data.
	 *
	 * @return the value cast to Integer
	 */
	public int toInt(Object value,
		NativeColumn column, AbstractPhoenixSession session)
		throws PhoenixException {

		return (Integer)value;
	}

	/**
	 * Get the native long representation of the native data.
	 *
	 * @return the value cast to Long
	 */
	public long toLong(Object value,
		NativeColumn column, AbstractPhoenixSession session)
		throws PhoenixException {

		return (Long)value;
	}

	/**
	 * Get the native double representation of the native data.
	 *
	 * @return the value cast to Double
	 */
	public double toDouble(Object value,
		NativeColumn column, AbstractPhoenixSession session)
		throws PhoenixException {

		return (Double)value;
	}

	/**
	 * Get the native decimal representation of the native data.
	 *
	 * @return the value cast to BigDecimal
	 */
	public BigDecimal toBigDecimal(Object value,
		NativeColumn column, AbstractPhoenixSession session)
		throws PhoenixException {

		return (BigDecimal)value;
	}

	/**
	 * Returns the displayable text form of the current value.
	 *
	 * <p>By default this is the value's {@code toString()} form.</p>
	 */
	public Object toDisplayString(T value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		return value.toString();
	}

	//
	// TypeAccessor implementation
	//

	/**
	 * Returns the text sent to the service for the value.
	 *
	 * <p>By default this is the value's {@code toString()} form.</p>
	 */
	public String toText(T value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		return value.toString();
	}

	/**
	 * Reads a value from the form the service returned.
	 *
	 * <p>By default the value is taken as it is.</p>
	 */
	@SuppressWarnings("unchecked")
	public T parseLiteral(Object value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		return (T) value;
	}

	@Override
	public String getText(Object value, Object column, Object session)
		throws PhoenixException {

		return toText((T) value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}

	@Override
	public Object parseObject(Object value, Object column, Object session)
		throws PhoenixException {

		return parseLiteral(value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}

	@Override
	public Object getDisplayString(Object value, Object column, Object session)
		throws PhoenixException {

		// The cast to T is unchecked because of erasure, so a value of the wrong type fails only
		// when the override uses it.
		return toDisplayString((T) value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}

	@Override
	public Object getObject(Object value, Object column, Object session)
		throws PhoenixException {

		// The same unchecked cast as above: type errors surface inside toObject.
		return toObject((T) value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}

}
