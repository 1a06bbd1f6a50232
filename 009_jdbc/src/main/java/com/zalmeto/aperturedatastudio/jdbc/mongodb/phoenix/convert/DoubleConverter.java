package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;

import java.math.BigDecimal;

/**
 * Converts driver values to Double. A null result means the text was null or a conversion problem
 * was reported.
 */
public class DoubleConverter extends ValueConverter
{
	/** The Constant DOUBLE_INSTANCE. */
	private static final DoubleConverter DOUBLE_INSTANCE = new DoubleConverter();
	
	/**
	 * Private so that the shared instance from getInstance is the only one. The class keeps no
	 * per-call state.
	 */
	private DoubleConverter()
	{
		// constructor
	}
	
	/**
	 * Gets the single instance of DoubleConverter.
	 *
	 * @return The DoubleConverter instance
	 */
	public static DoubleConverter getInstance()
	{
		return DOUBLE_INSTANCE;
	}

	/**
	 * Converts the value to suitable Java type depending on the data type and any overflow handling that is
	 * configured for this connection.
	 * 
	 * @param session
	 *            The current connection
	 * @param column
	 *            The target column (determines conversion)
	 * @param value
	 *            The value to read
	 * @param row
	 *            The row number
	 * @param offset
	 *            The offset from the top of the row of the column or field
	 * @return double The converted double value
	 */
	public Double toDouble(RestSession session, ColumnMetadata2 column, Value value, long row, int offset)
	{
		
		Double answer = null;
		DataType type = value.getType();
		
		TypedDataValue typedVal = null;
		// Every branch that reports a problem leaves the answer null. The invalid types also leave
		// typedVal null, and that null is passed on to logConversion.
		switch (type)
		{
			case Row:
			case UDT:
			case Tuple:
			case Set:
			case List:
			case Map:
			case Hierarchy:
			case Binary:
			case Blob:
			case LongVarBinary:
			case VarBinary:
			case Date:
			case GUID:
			case JSON:
			case Raw:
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
			case Time:
			case TimeWithTimeZone:
			case Timestamp:
			case TimestampWithTimeZone:
			{
				// The value is rendered as JSON only so the report can show it.
				StringBuilder sb = new StringBuilder();
				value.appendJson(sb, true);
				reportInvalidConversion(column, type, DataType.Double, sb.toString());
				break;
			}
			case BigInt:
			{
				typedVal = (TypedDataValue)value;
				long l = ((Long)typedVal.getData()).longValue();
				double dVal = l;
				// A long is accepted only if casting back gives the same number. For example,
				// 9007199254740993 (2^53+1) becomes 9007199254740992.0 and is reported as
				// truncation.
				if ((long)dVal == l)
				{
					answer =  Double.valueOf(dVal);
				}
				else
				{
					reportTruncation(column, type, DataType.Double, typedVal.getData(), Double.valueOf(dVal), false);
				}
				break;
			}
			case Bit:
			case Boolean:
			{
				typedVal = (TypedDataValue)value;
				// True maps to 1.0 and false maps to the shared zero constant.
				answer = ((Boolean)typedVal.getData()).booleanValue() ? new Double(1d) : NumericValues.DOUBLE_ZERO;
				break;
			}
			case Char:
			case Clob:
			case LongVarChar:
			case NVarChar:
			case VarChar:
			case VarCharIgnoreCase:
			{
				typedVal = (TypedDataValue)value;
				String text = getStringValue(column, typedVal);
				if (text != null)
				{
					// strip any type suffix
					int len = text.length();
					// Only lowercase d and f suffixes are removed, so "1.5d" parses as 1.5. A bare
					// "d" becomes empty text and is reported as a conversion error.
					if (len > 0 && (text.charAt(len-1) == 'd' || text.charAt(len-1) == 'f'))
					{
						text = text.substring(0, len-1);
					}
					try
					{
						answer = Double.parseDouble(text);
					}
					catch(Exception e)
					{
						answer = null;
						reportConversionError(column, type, DataType.Double, typedVal.getData(), e.getClass().getSimpleName());
					}
				}  
				break;
			}
			case Decimal:
			case Numeric:
			{
				typedVal = (TypedDataValue)value;
				BigDecimal bd = (BigDecimal)typedVal.getData();
				double d = bd.doubleValue();
				// Decimals beyond the double range become infinity and are reported as overflow.
				if (d == Double.NEGATIVE_INFINITY || d == Double.POSITIVE_INFINITY)
				{
					reportOverflow(column, type, DataType.Double, typedVal.getData());
				}
				else if (bd.compareTo(new BigDecimal(d)) != 0 && isPrecisionLossReported(session))
				{
					// value could not be converted without loss of precision
					reportTruncation(column, type, DataType.Double, typedVal.getData(), bd, false);
				}
				else
				{
					// Reached when the decimal is exactly representable, or when the session does
					// not report precision loss. new BigDecimal(d) holds the exact binary value,
					// so a decimal 0.1 differs from it and is rejected only when reporting is on.
					answer = Double.valueOf(d);
				}
				break;
			}
			case Double:
			case Float:
			case Real:
			{
				typedVal = (TypedDataValue)value;
				answer = (Double)typedVal.getData();
				break;
			}
			case Integer:
			case SmallInt:
			case TinyInt:
			{
				typedVal = (TypedDataValue)value;
				answer = ((Integer)typedVal.getData()).doubleValue();
				break;
			}
			default:
				// should not occur (but that doesn't stop it happening!)
		}

		LogBuilder log = session.logBuilder;
		// Logging runs only at the finest level, and a missing answer is logged as null.
		if (log.isFinestLoggable())
		{
			logConversion(log, type, typedVal, value, answer == null ? null : answer.toString(), "PxDouble");
		}

		return answer;
	}

	@Override
	public Object convert(RestSession session, ColumnMetadata2 column, Value value, long row, int offset) {
		return toDouble(session, column, value, row, offset);
	}
}
