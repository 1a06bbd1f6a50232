/*
 * Provides the default behaviour that type converters inherit, as a base implementation of
 * TypeAccessor. The untyped entry points toJava, toString, toQuery and toNative cast their second
 * argument to NativeMetaField and their third to RestSession. They then delegate to the
 * overridable hooks parseFromString, formatAsString, convertToQuery and convertToNative. By
 * default values pass through unchanged or become their toString() text, so subclasses override
 * only the conversions they need.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeAccessor;

import java.math.BigDecimal;

public abstract class AbstractTypeConverter<T> implements TypeAccessor
{

	static String footprint = "$Revision$";

	/**
	 * A null value is written as the marker text <NULL>, so nulls stay visible in the output; any
	 * other value is appended unchanged.
	 */
	public void appendValue(StringBuilder _output, String _value, NativeMetaField _field)
	{
		if(_value == null)
		{
			_output.append("<NULL>");
		}
		else
		{
			_output.append(_value);
		}
	}

	/**
	 * The value must be non-null, since toString() is called on it directly.
	 */
	public Object convertToNative(T _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return _value.toString();
	}

	public boolean toBoolean(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		// The value must already be a Boolean; this only unboxes it and does no conversion. The
		// numeric accessors below follow the same rule for their own wrapper types.
		return ((Boolean) _value).booleanValue();
	}

	public int toInt(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return ((Integer) _value).intValue();
	}

	public long toLong(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return ((Long) _value).longValue();
	}

	public double toDouble(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return ((Double) _value).doubleValue();
	}

	public BigDecimal toBigDecimal(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return (BigDecimal) _value;
	}

	public Object convertToQuery(T _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return _value.toString();
	}

	/**
	 * This always throws, so any converter that supports this call must override it.
	 */
	public Object getLongValue(String _rawValue, long _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		throw new RuntimeException("getLongValue() not supported");
	}

	/** Reads a value from the form the data source returned; by default the value as it is. */
	@SuppressWarnings("unchecked")
	public T parseFromString(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return (T) _value;
	}

	/** The text form of the value; by default its toString() form. */
	public String formatAsString(T _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return _value.toString();
	}

	@Override
	public Object toJava(Object _value0, Object _value, Object _session) throws PhoenixException
	{
		// The first argument is the value, the second the field and the third the session; passing
		// other types fails on the cast.
		return parseFromString(_value0, (NativeMetaField) _value, (RestSession) _session);
	}

	@Override
	public String toString(Object _value0, Object _value, Object _session) throws PhoenixException
	{
		// The cast to T is unchecked because of erasure, so a value of the wrong type fails only
		// inside formatAsString.
		return formatAsString((T) _value0, (NativeMetaField) _value, (RestSession) _session);
	}

	@Override
	public Object toQuery(Object _value0, Object _value, Object _session) throws PhoenixException
	{
		return convertToQuery((T) _value0, (NativeMetaField) _value, (RestSession) _session);
	}

	@Override
	public Object toNative(Object _value0, Object _value, Object _session) throws PhoenixException
	{
		return convertToNative((T) _value0, (NativeMetaField) _value, (RestSession) _session);
	}

}
