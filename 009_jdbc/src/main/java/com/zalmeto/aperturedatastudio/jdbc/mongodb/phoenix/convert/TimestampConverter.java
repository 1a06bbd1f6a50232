package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.TimestampType;

import java.sql.Types;

/**
 * Singleton converter to a timestamp held as a LongValue. BigInt is taken as milliseconds,
 * Integer and the other numbers as seconds; text is parsed with the column's formatting.
 */
public class TimestampConverter extends ValueConverter
{
	private static final TimestampConverter instance = new TimestampConverter();

	private TimestampConverter()
	{
	}

	public static TimestampConverter getInstance()
	{
		return instance;
	}

	/** Returns null for unsupported types, null or empty text, and failed parses. */
	public LongValue toTimestamp(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long precision, int scale)
	{
		LongValue longValue = null;
		TypedDataValue typedValue = null;
		DataType type = paramValue.getType();

		switch (type)
		{
			case Date:
			case Timestamp:
			case TimestampWithTimeZone:
				typedValue = (TypedDataValue)paramValue;
				longValue = (LongValue)typedValue.getData();
				break;
			case BigInt:
				typedValue = (TypedDataValue)paramValue;
				longValue = NumericValues.fromMillis((Long)typedValue.getData());
				break;
			case Integer:
				typedValue = (TypedDataValue)paramValue;
				longValue = NumericValues.fromMillis(((Integer)typedValue.getData()) * 1000L);
				break;
			case Decimal:
			case Numeric:
			case Double:
			case Float:
			case Real:
				typedValue = (TypedDataValue)paramValue;
				try
				{
					longValue = NumericValues.fromMillis((long)(1000.0D * Double.parseDouble(typedValue.getData().toString())));
				}
				catch (Exception e)
				{
					reportConversionError(columnMetadata, type, DataType.Timestamp, typedValue.getData(), e.getClass().getSimpleName());
				}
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
						longValue = TimestampType.parseTimestamp(text, Types.TIMESTAMP, format, ignoreErrors);
					}
					catch (Exception e)
					{
						reportConversionError(columnMetadata, type, DataType.Timestamp, text, e.getClass().getSimpleName());
					}
				}
				break;
			}
			default:
				reportUnsupportedConversion(columnMetadata, type, DataType.Timestamp, paramValue.appendJson(new StringBuilder(), true).toString());
				break;
		}

		if (session.getLogBuilder().isFinestLoggable())
		{
			logConversion(session.getLogBuilder(), type, typedValue, paramValue, longValue == null ? null : longValue.toString(), "PxTimestamp");
		}
		return longValue;
	}

	@Override
	public Object convert(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long max, int scale)
	{
		return toTimestamp(session, columnMetadata, paramValue, max, scale);
	}
}
