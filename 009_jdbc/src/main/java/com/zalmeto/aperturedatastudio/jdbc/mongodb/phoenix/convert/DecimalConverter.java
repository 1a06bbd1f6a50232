/*
 * Converts a parameter value into a BigDecimal in two stages. First the switch builds the number
 * from text, with an optional trailing m or M removed, or from numeric and boolean data. Other
 * listed types are reported as unsupported. Then the column's limits are applied: when the session
 * enforces precision, a value with too many digits is rejected. The scale is then padded or
 * reduced according to the session's DecimalRoundingMethod option. A precision of 68 or a scale of
 * 34 changes both how doubles are converted and whether padding happens.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class DecimalConverter extends ValueConverter
{
	/**
	 * Shared singleton; the converter keeps no per-call state in fields.
	 */
	private static final DecimalConverter instance = new DecimalConverter();

    private final int maxPrecision = 68;
    private final int maxScale = 34;

	private DecimalConverter()
	{
    
	}
	

	public static DecimalConverter getInstance()
	{
		return instance;
	}
	

	public BigDecimal toDecimal(RestSession session, ColumnMetadata2 columnMetadata, Value value, long precision, int scale)
	{
		Object paramValue;
		TypedDataValue typedValue = null;
		BigDecimal bigDecimal = null;
		DataType type = value.getType();
		// Read once per call; it decides whether the precision check after the switch rejects
		// values.
		boolean enforcePrecision = isPrecisionEnforced(session);
		
		switch (type)
		{
			case Char:
			case VarChar:
			case NVarChar:
			case VarCharIgnoreCase:
			case LongVarChar:
			case Clob:
				
				typedValue = (TypedDataValue)value;
				
				String strBigDecimal = getStringValue(columnMetadata, typedValue);

				if (strBigDecimal != null)
				{
					int lastCharIndex = strBigDecimal.length();
					
					// For example "12.5m" becomes "12.5"; the length check keeps an empty string
					// from indexing at -1, and the BigDecimal constructor then rejects it.
					if (lastCharIndex > 0 &&
					   (strBigDecimal.charAt(lastCharIndex - 1) == 'm' ||
					   strBigDecimal.charAt(lastCharIndex - 1) == 'M'))
					{
						strBigDecimal = strBigDecimal.substring(0, lastCharIndex - 1);
					}
			
					try
					{
						bigDecimal = new BigDecimal(strBigDecimal);
					}
					catch (NumberFormatException e)
					{
						String message = e.getMessage();
						// The NumberFormatException message becomes the error text, and bigDecimal
						// stays null.
						reportConversionError(columnMetadata, type, DataType.Decimal, typedValue.getData(), message);
					}
				}
			break;
			case Decimal:
			case Numeric:
				
				typedValue = (TypedDataValue)value;
				paramValue = typedValue.getData();
				
				bigDecimal = (BigDecimal)paramValue;
			break;
			
			case BigInt:
				
				typedValue = (TypedDataValue)value;
				paramValue = typedValue.getData();
				
				// A long converts to BigDecimal exactly, with scale 0.
				bigDecimal = new BigDecimal((long)paramValue);
			break;
			
			case Integer:
			case SmallInt:
			case TinyInt:
				
				typedValue = (TypedDataValue)value;
				paramValue = typedValue.getData();
				
				bigDecimal = new BigDecimal((int)paramValue);
			break;
			
			case Double:
			case Float:
			case Real:
				
				typedValue = (TypedDataValue)value;
				paramValue = typedValue.getData();
				
				try
				{
					// With precision 68 or scale 34 the double is rounded to 34 significant digits
					// by DECIMAL128; otherwise its exact binary value is kept, so 0.1 becomes
					// 0.1000000000000000055511151231257827021181583404541015625.
					if (precision == 68L || scale == 34)
					{
						bigDecimal = new BigDecimal((double)paramValue, MathContext.DECIMAL128);
					}
					else
					{
						bigDecimal = new BigDecimal((double)paramValue);
					}
				}
				catch (NumberFormatException e)
				{
					reportConversionError(columnMetadata, type, DataType.Decimal, typedValue.getData(), e.getMessage());
				}
			break;
			

			case Bit:
			case Boolean:
			
				typedValue = (TypedDataValue)value;
				paramValue = typedValue.getData();
				
				// Bit and Boolean data are both unboxed as boolean and become exactly 1 or 0.
				bigDecimal = (boolean)paramValue ? BigDecimal.ONE : BigDecimal.ZERO;
			break;

			
			case Binary:
			case VarBinary:
			case Blob:
			case LongVarBinary:
			case GUID:
			case JSON:
			case Date:
			case Time:
			case TimeWithTimeZone:
			case Timestamp:
			case TimestampWithTimeZone:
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
			case Raw:
				final StringBuilder value2 = new StringBuilder();
				
				value.appendJson(value2, true);
				
				reportUnsupportedConversion(columnMetadata, type, DataType.Decimal, value2.toString());
			
			break;
		}
		
		// A precision of 0 or less skips the check; 12345.6 has precision 6, so with precision 5
		// and enforcement on it is reported and nulled.
		if (bigDecimal != null && precision > 0L && bigDecimal.precision() > precision && enforcePrecision)
		{
			reportDataLoss(columnMetadata, type, DataType.Decimal, typedValue.getData(), bigDecimal, true);
			bigDecimal = null;
		}
		
		// A negative scale skips all scale handling.
		if (bigDecimal != null && scale >= 0)
		{
			BigDecimal rounded;
			
			// Pads with zeros when the value has fewer fraction digits, so 1.5 with scale 3
			// becomes 1.500; padding is skipped for precision 68 or scale 34.
			if (bigDecimal.scale() < scale && precision != 68L && scale != 34)
			{
				bigDecimal = bigDecimal.setScale(scale);
			}
			else if (bigDecimal.scale() > scale)
			{
				typedValue = (TypedDataValue)value;
				// The option is read only when digits would have to be dropped.
				int roundingMethod = session.getOptions().getInt("DecimalRoundingMethod");
				
				switch (roundingMethod)
				{
					// Half-even: 2.345 at scale 2 becomes 2.34, and the change is reported as data
					// loss.
					case 1:
						rounded = bigDecimal.setScale(scale, RoundingMode.HALF_EVEN);
						// compareTo ignores scale, so dropping trailing zeros, as 1.500 to 1.50,
						// is not reported.
						if (rounded.compareTo(bigDecimal) != 0)
						{
							reportDataLoss(columnMetadata, type, DataType.Decimal, typedValue.getData(), rounded, false);
						}
						
						bigDecimal = rounded;
					break;
					case 2:
						// Floor rounds toward negative infinity: -2.345 at scale 2 becomes -2.35.
						rounded = bigDecimal.setScale(scale, RoundingMode.FLOOR);
						if (rounded.compareTo(bigDecimal) != 0)
						{
							reportDataLoss(columnMetadata, type, DataType.Decimal, typedValue.getData(), rounded, false);
						}
						
						bigDecimal = rounded;
						break;
					// Strict mode throws error 9959 with precision and scale if any nonzero digit
					// would be lost; any other option value leaves the scale unchanged.
					case 3:
						rounded = bigDecimal.setScale(scale, RoundingMode.HALF_EVEN);
						if (rounded.compareTo(bigDecimal) != 0)
						{
							throw ExceptionFactory.newException(9959, new Object[] {precision, scale});
						}
						
						bigDecimal = rounded;
				}
			}
		}
		

		
		if (session.getLogBuilder().isFinestLoggable())
		{
			// toPlainString keeps the logged value out of exponent notation.
			logConversion(session.getLogBuilder(), type, typedValue, value, bigDecimal == null ? null : bigDecimal.toPlainString(), "PxDecimal");
		}
		
		return bigDecimal;
	}
	
	/**
	 * Generic entry point; arguments are passed to toDecimal unchanged.
	 */
	@Override
	public Object convert(RestSession session, ColumnMetadata2 columnMetadata, Value value, long precision, int scale)
	{
		return toDecimal(session, columnMetadata, value, precision, scale);
	}
}
