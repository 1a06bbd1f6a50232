package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ColumnContext;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ColumnInfo;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;

/**
 * Converts a column's values between the text of a response or request and typed values.
 */
public class ValueAccessor {
	private final HSqlType type;

	public ValueAccessor(HSqlType type) {
		this.type = type;
	}

	/**
	 * @return the typed value of the text (or value) read for the field
	 */
	public Object convert(Object value, MetaField field, ConnectionConfig context) {
		return type.convert(value);
	}

	/**
	 * Converts a long value read for the row with the given id. The page carries the whole
	 * value, so it is converted like any other.
	 */
	public Object convertWithRowId(String value, long rowId, ColumnInfo column, ConnectionConfig context) {
		return convert(value, column, context);
	}

	/**
	 * @return the text of a value as sent in a request: ISO dates and times, plain decimals
	 */
	public Object formatValue(Object value, MetaField field, ConnectionConfig config) {
		Object v = type.convert(value);
		if (v instanceof TimeValue) {
			Instant instant = Instant.ofEpochMilli(((TimeValue) v).getMillis());
			switch (type) {
				case DATE:
					return instant.atOffset(ZoneOffset.UTC).toLocalDate().toString();
				case TIME:
					return instant.atOffset(ZoneOffset.UTC).toLocalTime().toString();
				default:
					return instant.toString();
			}
		}
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
	}

	public Object toText(Object value, ColumnContext column, ConnectionConfig config) {
		return value == null ? null : formatValue(value, null, config);
	}

	public Integer toInteger(Object value, ColumnInfo column, ConnectionConfig context) {
		return (Integer) HSqlType.INTEGER.convert(value);
	}

	public Long toLong(Object value, ColumnInfo column, ConnectionConfig context) {
		return (Long) HSqlType.BIGINT.convert(value);
	}

	public BigDecimal toDecimal(Object value, ColumnInfo column, ConnectionConfig context) {
		return (BigDecimal) HSqlType.DECIMAL.convert(value);
	}

	public Double toDouble(Object value, ColumnInfo column, ConnectionConfig context) {
		return (Double) HSqlType.DOUBLE.convert(value);
	}

	public Boolean toBoolean(Object value, ColumnInfo column, ConnectionConfig context) {
		return (Boolean) HSqlType.BOOLEAN.convert(value);
	}
}
