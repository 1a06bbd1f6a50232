package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.IntValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;

/**
 * Singleton converter to a time of day held as an IntValue. A timestamp keeps only its time of
 * day; text is parsed as the time columns parse it, with the column's formatting.
 */
public class TimeConverter extends ValueConverter
{
	private static final TimeConverter instance = new TimeConverter();

	private TimeConverter()
	{
	}

	public static TimeConverter getInstance()
	{
		return instance;
	}

	private static IntValue timeOfDay(LongValue timestamp)
	{
		return NumericValues.ofTime((int)Math.floorMod(timestamp.getSeconds(), 86400L), timestamp.getNanos(), 0);
	}

	/** Returns null for unsupported types, null or empty text, and failed parses. */
	public IntValue toTime(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long precision, int scale)
	{
		IntValue intValue = null;
		TypedDataValue typedValue = null;
		DataType type = paramValue.getType();

		switch (type)
		{
			case Time:
			case TimeWithTimeZone:
				typedValue = (TypedDataValue)paramValue;
				intValue = (IntValue)typedValue.getData();
				break;
			case Timestamp:
			case TimestampWithTimeZone:
				typedValue = (TypedDataValue)paramValue;
				intValue = timeOfDay((LongValue)typedValue.getData());
				break;
			case Char:
			case NVarChar:
			case LongVarChar:
			case Clob:
			case VarChar:
			case VarCharIgnoreCase:
			{
				typedValue = (TypedDataValue)paramValue;
				String text = getStringValue(columnMetadata, typedValue);
				if (!StringUtils.isNullOrEmpty(text))
				{
					try
					{
						String format = null;
						boolean ignoreErrors = false;
						if (columnMetadata != null)
						{
							NativeMetaField nativeMetaField = (NativeMetaField)columnMetadata.getField();
							format = nativeMetaField.getFormatting();
							ignoreErrors = nativeMetaField.canIgnoreError();
						}
						intValue = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.TimeConverter.parseTime(text, format, ignoreErrors);
					}
					catch (Exception e)
					{
						reportConversionError(columnMetadata, type, DataType.Time, text, e.getClass().getSimpleName());
					}
				}
				break;
			}
			default:
				reportUnsupportedConversion(columnMetadata, type, DataType.Time, paramValue.appendJson(new StringBuilder(), true).toString());
				break;
		}

		if (session.getLogBuilder().isFinestLoggable())
		{
			logConversion(session.getLogBuilder(), type, typedValue, paramValue, intValue == null ? null : intValue.toString(), "PxTime");
		}
		return intValue;
	}

	@Override
	public Object convert(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long max, int scale)
	{
		return toTime(session, columnMetadata, paramValue, max, scale);
	}
}
