/*
 * Converts a parameter value into a BinaryValue for a target column, choosing the path from the
 * value's DataType. Text is decoded as base64, or as hex when wrapped as X'...'. Integers and
 * booleans map to the TRUE/FALSE constants, binary values pass through, and the remaining listed
 * types are reported as unsupported. After the switch, a result longer than maxLength is handled
 * as the session's BinaryTruncationMethod option directs, and the outcome is logged when finest
 * logging is on. The single instance comes from getInstance, and convert delegates to toBinary.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.HexCodec;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryConstants;

public class BinaryConverter extends ValueConverter
{
	/**
	 * Shared singleton; the converter keeps all per-call state in locals of toBinary, so one
	 * instance serves every call.
	 */
	private static final BinaryConverter instance = new BinaryConverter();
	
	
	private BinaryConverter()
	{
		
	}
	
	
	public static BinaryConverter getInstance()
	{
		return instance;
	}
	
	
	/**
	 * A maxLength of 0 turns off the length check after the switch, and a maxLength of 1 makes
	 * decoded text collapse to a single TRUE or FALSE byte.
	 */
	public BinaryValue toBinary(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long maxLength, int scale)
	{
		BinaryValue result = null;
		TypedDataValue typedValue = null;
		DataType type = paramValue.getType();

		switch(type)
		{
			case Char:				
			case NVarChar:
			case LongVarChar:
			case Clob:
			case VarChar:
			case JSON:
			case VarCharIgnoreCase:
			case GUID:
			{
				typedValue = (TypedDataValue)paramValue;
				
				CharSequence text = getStringValue(columnMetadata, typedValue);
				
				if (text != null)
				{
					// Any text without an X'...' wrapper, including the body of a binary'...'
					// literal, is decoded as base64.
					boolean isBase64 = true;
					
					// Strip the X'...' or binary'...' literal wrapper
					if (hasLiteralPrefix(text, "X"))
					{
						// For X'0A1B' the offsets 2 and length-1 drop the leading X' and the
						// closing quote, leaving 0A1B for hex decoding.
						text = text.subSequence(2, text.length() - 1);
						isBase64 = false;
					}
					else if (hasLiteralPrefix(text, "binary"))
					{
						// Offset 7 skips the six letters of binary plus its opening quote; base64
						// decoding stays selected.
						text = text.subSequence(7, text.length() - 1);
					}
					
					try
					{
						byte[] patternBytes = isBase64 ? Base64Codec.decode(text) : HexCodec.decodeHex(text);
						
						// For a one-byte target the result is TRUE if any decoded byte is nonzero,
						// so hex 0000 gives FALSE and 0001 gives TRUE; an empty decode gives
						// FALSE.
						if (maxLength == 1L)
						{
							result = BinaryConstants.FALSE;
							byte[] bytes = patternBytes;
							int i = bytes.length;
							int j = 0;
							
							while (j < i)
							{
								if (bytes[j] != 0)
								{
									result = BinaryConstants.TRUE;
									
									break;
								}
								
								++j;
							}
						}
						else
						{
							result = NumericValues.createBinary(patternBytes);
						}
					}
					catch (Exception e)
					{
						// Any decoding failure is reported as an unsupported conversion and result
						// stays null.
						reportUnsupportedConversion(columnMetadata, type, DataType.VarBinary, typedValue.getData());
					}
				}
			}
			break;
			
			case Binary:
			case VarBinary:
			case Blob:
			case LongVarBinary:
			case Bit:
			case Raw:

				typedValue = (TypedDataValue)paramValue;
				// The stored BinaryValue is cast and returned as is.
				result = (BinaryValue) typedValue.getData();
				
				break;
			case BigInt:
			case Integer:
			case SmallInt:
			case TinyInt:
			{
				typedValue = (TypedDataValue)paramValue;
				// All four integer widths are read through Number.longValue, so the checks below
				// see one long.
				long longValue = ((Number)typedValue.getData()).longValue();
				
				// Any non-zero value becomes 1 when the target holds a single byte
				if (longValue == 0L)
				{
					result = BinaryConstants.FALSE;
				}
				else if (longValue != 1L && maxLength != 1L)
				{
					// Reached for values other than 0 and 1, such as 5, when maxLength is not 1;
					// result stays null.
					reportUnsupportedConversion(columnMetadata, type, DataType.VarBinary, typedValue.getData());
				}
				else
				{
					result = BinaryConstants.TRUE;
				}
			}
			break;
			case Date:
			case Decimal:
			case Double:
			case Float:
			case Numeric:
			case Real:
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
				
				// These types have no binary form; their JSON text is built only for the report
				// message, and result stays null.
				final StringBuilder value2 = new StringBuilder();
				paramValue.appendJson(value2, true);
				reportUnsupportedConversion(columnMetadata, type, DataType.VarBinary, value2.toString());

				break;
						
			case Boolean:
				typedValue = (TypedDataValue)paramValue;
				result = (Boolean)typedValue.getData() ? BinaryConstants.TRUE : BinaryConstants.FALSE;
				
				break;
		}
		
		// Runs only for a non-null result and a nonzero maxLength; a 5-byte result with maxLength
		// 4 enters here.
		if (result != null && maxLength != 0L && result.length() > maxLength)
		{
			int truncationMethod = session.getOptions().getInt("BinaryTruncationMethod");
			typedValue = (TypedDataValue)paramValue;
			
			// Option 1 reports the loss and yields null, option 2 reports it and throws error 9958
			// with the actual and maximum lengths, and any other value keeps the oversized result.
			switch (truncationMethod)
			{
				case 1:
				{
					reportDataLoss(columnMetadata, type, DataType.VarBinary, typedValue.getData(), result, true);
					result = null;
					break;
				}
				case 2:
				{
					reportDataLoss(columnMetadata, type, DataType.VarBinary, typedValue.getData(), result, false);
					throw ExceptionFactory.newException(9958, new Object[] {Long.valueOf(result.length()), maxLength});
				}
			}
		}
		
		
		if (session.getLogBuilder().isFinestLoggable())
		{
			// Hex encoding of the result happens only when finest logging is enabled.
			logConversion(session.getLogBuilder(), type, typedValue, paramValue, result == null ? null : HexCodec.encodeBinary(result), "PxBinary");
		}
		
		return result;
	}

	/**
	 * Generic entry point; max is passed on as maxLength.
	 */
	@Override
	public Object convert(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long max, int scale)
	{
		return toBinary(session, columnMetadata, paramValue, max, scale);
	}
}
