/*
 * Turns one typed Value into a boxed Integer by switching on its DataType. Structured, binary,
 * temporal and interval types are reported as invalid conversions using the value's JSON text.
 * Numeric and text inputs are checked for range and for a fractional part: out-of-range values are
 * reported as overflow and fractional ones as truncation, and in those cases the answer stays
 * null. A finest-level log follows the switch.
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

public class IntegerConverter extends ValueConverter
{
	
	/** The Constant INTEGER_INSTANCE. */
	private static final IntegerConverter INTEGER_INSTANCE = new IntegerConverter();
	
	private IntegerConverter()
	{
		// constructor
	}
	
	/**
	 * Gets the single instance of IntegerConverter.
	 *
	 * @return The IntegerConverter instance
	 */
	public static IntegerConverter getInstance()
	{
		return INTEGER_INSTANCE;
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
	 * @return int The converted integer value
	 */
	public Integer toInteger(RestSession session, ColumnMetadata2 column, Value value, long row, int offset)
	{
		// Stays null for invalid, overflowing, truncated or unparsable input and when
		// getStringValue gives null, so the caller sees null in all of those cases.
		Integer answer = null;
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
				reportInvalidConversion(column, type, DataType.Integer, sb.toString());
				break;
			}
			case BigInt:
			{
				typedVal = (TypedDataValue)value;
				long l = ((Long)typedVal.getData()).longValue();
				// Range is checked on the long before narrowing: 3000000000 exceeds 2147483647 and
				// is reported as overflow, while -5 passes and is narrowed by longToInteger.
				if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE)
				{
					reportOverflow(column, type, DataType.Integer, typedVal.getData());
				}
				else
				{
					answer = NumericValues.longToInteger(l);
				}
				break;
			}
			case Bit:
			case Boolean:
			{
				typedVal = (TypedDataValue)value;
				answer = ((Boolean)typedVal.getData()).booleanValue() ? 1 : NumericValues.INTEGER_ZERO.intValue();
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
					try
					{
						// Plain integer text such as "-17" succeeds here; anything else, including
						// "42.000", drops into the fallback below.
						answer = NumericValues.integerOf(Integer.parseInt(sval));
					}
					catch(Exception e)
					{
						// Only trailing zeros after a point are dropped, and the point goes only
						// if the scan reaches it: "42.000" backs up to the '.' at index 2 and
						// becomes "42", while "42.50" stops at '5', stays unchanged and fails the
						// second parse.
						if (sval.indexOf('.') > -1)
						{
							// strip any trailing zeros after .
							int len = sval.length()-1;
							while (len >= 0 && sval.charAt(len) == '0')
							{
								len--;
							}
							if (sval.charAt(len) == '.')
							{
								sval = sval.substring(0, len);
							}
						}
						try
						{
							answer = Integer.valueOf(sval);
						}
						catch(NumberFormatException e2)
						{
							answer = null;
							// The reported text is the possibly stripped string, and the class
							// name comes from the first parse failure rather than from e2.
							reportConversionError(column, type, DataType.Integer, sval, e.getClass().getSimpleName());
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
				// Overflow is tested before wholeness, so an out-of-range value with a fraction
				// reports overflow; 7.25 is in range but not whole, so it reports truncation.
				if (bd.compareTo(IntegerType.MAX_INT_DECIMAL) > 0 || bd.compareTo(IntegerType.MIN_INT_DECIMAL) < 0)
				{
					reportOverflow(column, type, DataType.Integer, typedVal.getData());
				}
				else if (isWholeNumber(bd) == false)
				{
					reportTruncation(column, type, DataType.Integer, typedVal.getData(), bd, false);
				}
				else
				{
					answer = NumericValues.integerOf(bd.intValue());
				}
				break;
			}
			case Double:
			case Float:
			case Real:
			{
				typedVal = (TypedDataValue)value;
				double dval = (Double)typedVal.getData();
				// A fraction is found by comparing the int cast with the original: 2.5 casts to 2,
				// which differs, so truncation is reported with 2; 3.0 is accepted. NaN passes
				// both range tests, but its cast 0 differs from NaN, so it is reported as
				// truncation.
				if (dval > Integer.MAX_VALUE || dval < Integer.MIN_VALUE)
				{
					reportOverflow(column, type, DataType.Integer, typedVal.getData());
				}
				else if ((int)dval != dval)
				{
					reportTruncation(column, type, DataType.Integer, typedVal.getData(), Integer.valueOf((int)dval), false);
				}
				else
				{
					answer = NumericValues.integerOf((int)dval);
				}
				break;
			}
			case Integer:
			case SmallInt:
			case Position:
			{
				typedVal = (TypedDataValue)value;
				answer = NumericValues.boxInteger((Integer)typedVal.getData());
				break;
			}
			case TinyInt:
			{
				typedVal = (TypedDataValue)value;
				// with this type syntax flag a tinyint may arrive as a hex string
				if ((session.getTypeSyntax() & 2) != 0 && typedVal.getData() instanceof String)
				{
					// With radix 16, "7f" gives 127; a malformed string throws
					// NumberFormatException, which this method does not catch.
					answer = Integer.parseInt((String)typedVal.getData(), 16);
				}
				else
				{
					answer = NumericValues.boxInteger((Integer)typedVal.getData());
				}
				break;
			}
			default:
				// should not occur (but that doesn't stop it happening!)
		}

		LogBuilder log = session.logBuilder;
		// The check means logConversion runs only when finest logging is on.
		if (log.isFinestLoggable())
		{
			logConversion(log, type, typedVal, value, answer == null ? null : answer.toString(), "PxInteger");
		}

		return answer;
	}

	@Override
	public Object convert(RestSession session, ColumnMetadata2 column, Value value, long row, int offset) {
		return toInteger(session, column, value, row, offset);
	}
}
