/*
 * Converts a parameter value into a date held as a LongValue. Text is parsed by TimestampType
 * using the column's native format and its error-tolerance flag. Numeric values are treated as an
 * epoch offset, rounded down to a multiple of 86400000 ms, and built with the session time zone.
 * Date and timestamp values pass through, and the remaining listed types are reported as
 * unsupported. Parse failures are reported with the exception's class name and give null, and the
 * outcome is logged when finest logging is on.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.TimestampType;

import java.sql.Types;

public class DateConverter extends ValueConverter
{
	/**
	 * Shared singleton; the converter keeps no per-call fields.
	 */
	private static final DateConverter instance = new DateConverter();
	
	
	private DateConverter()
	{
		
	}
	
	public static DateConverter getInstance()
	{
		return instance;
	}
	
	
	public LongValue toDate(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long precision, int scale)
	{
		// Stays null for unsupported types, empty text and failed parses.
		LongValue longValue = null;
		TypedDataValue typedValue = null;
		DataType type = paramValue.getType();
		Object value;
		
		switch (type)
		{
			case Bit:
			case Binary:
			case VarBinary:
			case Blob:
			case LongVarBinary:
			case Raw:
			case Boolean:
			case SmallInt:
			case TinyInt:
			case GUID:
			case JSON:
			case Time:
			case TimeWithTimeZone:
			case IntervalDay:
			case IntervalDayToHour:
			case IntervalDayToMinute:
			case IntervalDayToSecond:
			case IntervalHour:
			case IntervalHourToMinute:
			case IntervalHourToSecond:
			case IntervalMinute:
			case IntervalMinuteToSecond:
			case IntervalMonth:
			case IntervalSecond:
			case IntervalYear:
			case IntervalYearToMonth:
			case Position:
			case Hierarchy:
			case Row:
			case Set:
			case List:
			case UDT:
			case Tuple:
			case Map:
				final StringBuilder valueStringBuilder = new StringBuilder();
				paramValue.appendJson(valueStringBuilder, true);
				reportUnsupportedConversion(columnMetadata, type, DataType.Date, valueStringBuilder.toString());
			
			break;
			
			case Char:
			case NVarChar:
			case LongVarChar:
			case Clob:
			case VarChar:
			case VarCharIgnoreCase:

				typedValue = (TypedDataValue)paramValue;
				
				String value2 = getStringValue(columnMetadata, typedValue);

				// Null or empty text leaves the result null and reports nothing.
				if (! StringUtils.isNullOrEmpty(value2))
				{
					try
					{
						String dateFormat = null;
						boolean ignoreParseExcepetions = false;
						
						// Without column metadata the parse runs with a null format and with parse
						// errors not ignored.
						if (columnMetadata != null)
						{
							// The cast assumes the column's field is a NativeMetaField.
							NativeMetaField nativeMetaField = (NativeMetaField)columnMetadata.getField();
							dateFormat = nativeMetaField.getFormatting();
							ignoreParseExcepetions = nativeMetaField.canIgnoreError();
						}
						
						// Types.DATE tells the parser that the target is a date.
						longValue = TimestampType.parseTimestamp(value2, Types.DATE, dateFormat, ignoreParseExcepetions);
					}
					catch (Exception e)
					{
						longValue = null;
						// The simple class name, such as NumberFormatException, becomes the error
						// text.
						String errorName = e.getClass().getSimpleName();
						reportConversionError(columnMetadata, type, DataType.Date, value2, errorName);
					}
				}
			
			break;
			
			case Decimal:
			case Numeric:
			case Double:
			case Float:
			case Real:

				typedValue = (TypedDataValue)paramValue;
				
				try
				{
					// Going through the string form lets BigDecimal and Double data share one
					// path; 2.5 is read as 2.5 seconds.
					double seconds = Double.parseDouble(typedValue.getData().toString());
					// Example: 1.5 seconds becomes 1500 ms. Sub-millisecond fractions are
					// floored.
					long timeMillis = (long)Math.floor(seconds * 1000.0D);
					// 86400000 ms is one day, so 90000000 becomes 86400000. Math.floorMod is never
					// negative, so negative values move to the earlier midnight.
					longValue = NumericValues.createDate(timeMillis - Math.floorMod(timeMillis, 86400000L), 0, getTimeZone(session));
				}
				catch (Exception e)
				{
					longValue = null;
					String errorName = e.getClass().getSimpleName();
					reportConversionError(columnMetadata, type, DataType.Date, typedValue.getData(), errorName);
				}
			break;
			
			case Integer:
				
				typedValue = (TypedDataValue)paramValue;
				value = typedValue.getData();
				
				// Integer data counts seconds; multiplying by 1000L runs in long arithmetic, so
				// 90000 s becomes 90000000 ms and then 86400000.
				int seconds = (int)value;
				long millis = seconds * 1000L;
				longValue = NumericValues.createDate(millis - Math.floorMod(millis, 86400000L), 0, getTimeZone(session));
			break;
			
			case BigInt:
				
				typedValue = (TypedDataValue)paramValue;
				value = typedValue.getData();
				
				// BigInt data is taken directly as milliseconds with no seconds scaling, so
				// 90000000 becomes 86400000.
				longValue = NumericValues.createDate((long)value - Math.floorMod((long)value, 86400000L), 0, getTimeZone(session));

			break;			
			
			case Date:
			case Timestamp:
			case TimestampWithTimeZone:
				
				typedValue = (TypedDataValue)paramValue;
				value = typedValue.getData();
				
				// Date and timestamp values are returned as stored, without rounding down to
				// midnight.
				longValue = (LongValue) value;
		}
		
		if (session.getLogBuilder().isFinestLoggable())
		{
			// The result's toString form, or null, is logged.
			logConversion(session.getLogBuilder(), type, typedValue, paramValue, longValue == null ? null : longValue.toString(), "PxDate");
		}
		
		return longValue;
	}

	/**
	 * Generic entry point; max is passed on as precision.
	 */
	@Override
	public Object convert(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long max, int scale)
	{
		return toDate(session, columnMetadata, paramValue, max, scale);
	}
}
