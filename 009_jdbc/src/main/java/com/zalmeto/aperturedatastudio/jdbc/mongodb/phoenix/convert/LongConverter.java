/*
 * Turns one typed Value into a boxed Long by switching on its DataType, and reports failures
 * against the BigInt target. Structured, binary, temporal and interval types are reported as
 * invalid conversions. BigInt values pass through and integer-width values widen directly, while
 * text, decimal and floating inputs are first checked for range and for fractions. The answer
 * stays null in each reported case, and a finest-level log follows the switch.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.IntegerType;

import java.math.BigDecimal;

public class LongConverter extends ValueConverter
{
	
	/** The Constant LONG_INSTANCE. */
	private static final LongConverter LONG_INSTANCE = new LongConverter();
	
	private LongConverter()
	{
		// constructor
	}
	
	/**
	 * Gets the single instance of LongConverter.
	 *
	 * @return The LongConverter instance
	 */
	public static LongConverter getInstance()
	{
		return LONG_INSTANCE;
	}
	
	/**
	 * Converts the value to suitable Java type depending on the data type.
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
	 * @return long The converted long value
	 */
	public Long toLong(RestSession session, ColumnMetadata2 column, Value value, long row, int offset)
	{
		Long answer = null;
		DataType type = value.getType();
		
		TypedDataValue typedVal = null;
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
			case Time:
			case TimeWithTimeZone:
			case Timestamp:
			case TimestampWithTimeZone:
			{
				StringBuilder sb = new StringBuilder();
				value.appendJson(sb, true);
				reportInvalidConversion(column, type, DataType.BigInt, sb.toString());
				break;
			}
			case BigInt:
			{
				typedVal = (TypedDataValue)value;
				// BigInt already holds a Long, so no range or fraction check is needed.
				answer = (Long)typedVal.getData();
				break;
			}
			case Bit:
			case Boolean:
			{
				typedVal = (TypedDataValue)value;
				answer = ((Boolean)typedVal.getData()).booleanValue() ? 1L : NumericValues.LONG_ZERO.longValue();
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
				String sval = getStringValue(column, typedVal);;
				if (sval != null)
				{
					// strip any suffix values
					int len = sval.length();
					// One trailing 'L' is removed, so "123L" parses as 123; a lowercase 'l' is
					// kept, which makes both parses fail.
					if (len > 0 && sval.charAt(len-1) == 'L')
					{
						sval = sval.substring(0, len-1);
					}
					try
					{
						answer = NumericValues.longOf(Long.parseLong(sval));
					}
					catch(Exception e)
					{
						// Points are handled as in the integer path: "9.00" becomes "9", while
						// "9.10" keeps its text and ends in a conversion error.
						if (sval.indexOf('.') > -1)
						{
							// strip any trailing zeros after .
							int len2 = sval.length()-1;
							while (len2 >= 0 && sval.charAt(len2) == '0')
							{
								len2--;
							}
							if (sval.charAt(len2) == '.')
							{
								sval = sval.substring(0, len2);
							}
						}
						try
						{
							answer = Long.valueOf(sval);
						}
						catch(NumberFormatException e2)
						{
							answer = null;
							// The report carries the original data rather than the stripped text,
							// together with the class name of the first exception.
							reportConversionError(column, type, DataType.BigInt, typedVal.getData(), e.getClass().getSimpleName());
						}
					}
				}
				break;
			}
			case Decimal:
			case Numeric:
			{
				typedVal = (TypedDataValue)value;
				BigDecimal bd = (BigDecimal)typedVal.getData();
				// Overflow is checked before wholeness, so an out-of-range fraction reports
				// overflow; 12.5, which is inside the range, reports truncation.
				if (bd.compareTo(IntegerType.MAX_LONG_DECIMAL) > 0 || bd.compareTo(IntegerType.MIN_LONG_DECIMAL) < 0)
				{
					reportOverflow(column, type, DataType.BigInt, typedVal.getData());
				}
				else if (isWholeNumber(bd) == false)
				{
					reportTruncation(column, type, DataType.BigInt, typedVal.getData(), bd, false);
				}
				else
				{
					answer = NumericValues.longOf(bd.longValue());
				}
				break;
			}
			case Double:
			case Float:
			case Real:
			{
				typedVal = (TypedDataValue)value;
				double dval = (Double)typedVal.getData();
				// As a double, Long.MAX_VALUE becomes 2^63, one above the largest long, so >=
				// rejects it; Long.MIN_VALUE (-2^63) is exact, so < lets it through. NaN passes
				// both tests and then reports truncation, because its cast 0 differs from NaN.
				if (dval >= Long.MAX_VALUE || dval < Long.MIN_VALUE)
				{
					reportOverflow(column, type, DataType.BigInt, typedVal.getData());
				}
				else if ((long)dval != dval)
				{
					// For example, 7.9 casts to 7, which differs from 7.9, so it is reported with
					// 7 as the cut value.
					reportTruncation(column, type, DataType.BigInt, typedVal.getData(), Long.valueOf((long)dval), false);
				}
				else
				{
					answer = NumericValues.longOf((long)dval);
				}
				break;
			}
			case Integer:
			case SmallInt:
			case TinyInt:
			case Position:
			{
				typedVal = (TypedDataValue)value;
				// Every int fits in a long, so these types widen without a range check.
				answer = NumericValues.integerToLong((Integer)typedVal.getData());
				break;
			}
			default:
				// should not occur (but that doesn't stop it happening!)
		}

		LogBuilder log = session.logBuilder;
		// The check means logConversion runs only when finest logging is on.
		if (log.isFinestLoggable())
		{
			logConversion(log, type, typedVal, value, answer == null ? null : answer.toString(), "PxLong");
		}

		return answer;
	}

	@Override
	public Object convert(RestSession session, ColumnMetadata2 column, Value value, long row, int offset) {
		return toLong(session, column, value, row, offset);
	}
}
