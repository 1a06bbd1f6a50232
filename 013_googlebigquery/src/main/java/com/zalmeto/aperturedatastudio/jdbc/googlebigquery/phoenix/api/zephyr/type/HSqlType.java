package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.TimeValue;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;

/**
 * The SQL type of a column, with the engine's type code.
 */
public enum HSqlType {
	TINYINT(-6), INTEGER(4), SMALLINT(5), DECIMAL(3), DOUBLE(8), BOOLEAN(16), BIGINT(25),
	VARCHAR(12), DATE(91), TIME(92), TIMESTAMP(93);

	private final int typeCode;

	HSqlType(int typeCode) {
		this.typeCode = typeCode;
	}

	public int getTypeCode() {
		return typeCode;
	}

	/**
	 * Converts a value, or its text, to this type. Dates and times become a TimeValue (dates at
	 * UTC midnight, times on 1970-01-01); text that does not parse throws NumberFormatException or
	 * DateTimeParseException.
	 */
	public Object convert(Object value) {
		if (value == null) {
			return null;
		}
		String s = value.toString().trim();
		switch (this) {
			case TINYINT:
			case SMALLINT:
			case INTEGER:
				return value instanceof Integer ? value : Integer.valueOf(s);
			case BIGINT:
				return value instanceof Long ? value : Long.valueOf(s);
			case DECIMAL:
				return value instanceof BigDecimal ? value : new BigDecimal(s);
			case DOUBLE:
				return value instanceof Double ? value : Double.valueOf(s);
			case BOOLEAN:
				return value instanceof Boolean ? value : Boolean.valueOf(s.equals("1") || s.equalsIgnoreCase("true"));
			case DATE:
				return value instanceof TimeValue ? value : new TimeValue(LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s)
						.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
			case TIME:
				return value instanceof TimeValue ? value : new TimeValue(LocalTime.parse(s).toNanoOfDay() / 1000000L);
			case TIMESTAMP:
				if (value instanceof TimeValue) {
					return value;
				}
				return new TimeValue(s.matches("-?\\d+") ? Long.parseLong(s) : Instant.parse(s.indexOf('T') == -1 ? s.replace(' ', 'T') + (s.endsWith("Z") ? "" : "Z") : s).toEpochMilli());
			default:
				return s;
		}
	}
}
