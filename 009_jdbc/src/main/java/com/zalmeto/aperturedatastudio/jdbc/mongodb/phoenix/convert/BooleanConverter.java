/*
 * Converts a parameter value into a Boolean according to its DataType. Text accepts TRUE, FALSE,
 * T, F, 1 and 0 regardless of case and surrounding spaces. Numeric values must equal exactly 1 or
 * 0, binary values must be a single byte of 1 or 0, and Boolean data passes through. Other values
 * are reported as invalid, data loss or unsupported and yield null. Matching text returns straight
 * from the switch, so only the non-text paths reach the finest-level log at the end.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

import java.math.BigDecimal;

public class BooleanConverter extends ValueConverter
{
	/**
	 * Shared singleton; the converter keeps no per-call fields.
	 */
	private static final BooleanConverter instance = new BooleanConverter();
	
	private BooleanConverter()
	{
		
	}
	
	
	public static BooleanConverter getInstance()
	{
		return instance;
	}
	

	/**
	 * Returns null whenever no rule matches, including null input text.
	 */
	public Boolean toBoolean(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long precision, int scale)
	{
		Boolean result = null;
		TypedDataValue typedValue = null;
		DataType type = paramValue.getType();
		
		switch (type)
		{
			case Char:
			case NVarChar:
			case LongVarChar:
			case Clob:
			case VarChar:
			case VarCharIgnoreCase:
				
				typedValue = (TypedDataValue)paramValue;
				
				String text = getStringValue(columnMetadata, typedValue);

				if (text != null)
				{
					// For example " t " becomes "T" and returns true; text such as "yes" matches
					// none of the checks and leaves result null.
					text = text.trim().toUpperCase();
					
					// These early returns skip the conversion log written at the end of the
					// method.
					if (text.equals("TRUE")) return true;
										
					if (text.equals("FALSE")) return false;
					
					if (text.equals("T")) return true;
					
					if (text.equals("F")) return false;
					
					if (text.equals("1")) return true;
					
					if (text.equals("0")) return false;
				}
			
			break;
			case BigInt:
				typedValue = (TypedDataValue)paramValue;
				
				// The data is unboxed as a Long; only 1 and 0 are accepted, so 2 is reported as
				// invalid.
				long longValue = (Long)typedValue.getData();
				
				if (longValue == 1L) result = true;
				else if (longValue == 0L) result = false;
				else reportInvalidValue(columnMetadata, type, DataType.Boolean, typedValue.getData());

			break;
			
			case Decimal:
			case Numeric:
			
				typedValue = (TypedDataValue)paramValue;
				
				BigDecimal bigDecimal = (BigDecimal)typedValue.getData();
				
				// compareTo ignores scale, so 1.0 matches ONE and 0.00 matches ZERO.
				if (bigDecimal.compareTo(BigDecimal.ONE) == 0)
				{
					result = true;
				}
				else if (bigDecimal.compareTo(BigDecimal.ZERO) == 0)
				{
					result = false;
				}
				else
				{
					reportInvalidValue(columnMetadata, type, DataType.Boolean, typedValue.getData());
				}
			
			break;
			
			case Double:
			case Float:
			case Real:
			
				typedValue = (TypedDataValue)paramValue;
				
				// Exact comparisons: -0.0 equals 0.0 and gives false, while 0.5 is reported as
				// invalid.
				double doubleValue = (Double)typedValue.getData();
				
				if (doubleValue == 1.0D) result = true;
				else if (doubleValue == 0.0D) result = false;
				else reportInvalidValue(columnMetadata, type, DataType.Boolean, typedValue.getData());

			break;
			
			case Integer:
			case SmallInt:
			case TinyInt:
				
				typedValue = (TypedDataValue)paramValue;
				
				// All three small widths are unboxed as Integer.
				int intValue = (Integer)typedValue.getData();
				
				if (intValue == 1) result = true;
				else if (intValue == 0) result = false;
				else reportInvalidValue(columnMetadata, type, DataType.Boolean, typedValue.getData());

			break;
			
			case Boolean:
				
				typedValue = (TypedDataValue)paramValue;
				
				result = (Boolean)typedValue.getData();
				
			break;
			
			case Bit:
			case Binary:
			case VarBinary:
			case Blob:
			case LongVarBinary:

				typedValue = (TypedDataValue)paramValue;
				
				byte[] bytes = (((BinaryValue)typedValue.getData()).getBytes());
				
				// More than one byte, for example {0x01, 0x00}, is reported as data loss and
				// result stays null.
				if (bytes.length > 1L)
				{
					reportDataLoss(columnMetadata, type, DataType.Boolean, typedValue.getData(), bytes, false);
				}
				else 
				{
					// An empty array or a single byte other than 0 or 1, such as 0x02, is reported
					// as invalid.
					if (bytes.length == 1 && bytes[0] == 1) result = true;
					else if (bytes.length == 1 && bytes[0] == 0) result = false;
					else reportInvalidValue(columnMetadata, type, DataType.Boolean, typedValue.getData());

				}
				
			break;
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
			case Hierarchy:
			case Row:
			case Set:
			case List:
			case UDT:
			case Tuple:
			case Map:

				// These types have no boolean form; their JSON text only feeds the report message.
				final StringBuilder value2 = new StringBuilder();
				paramValue.appendJson(value2, true);
				reportUnsupportedConversion(columnMetadata, type, DataType.Boolean, value2.toString());
			
			break;
		}
		
		if (session.getLogBuilder().isFinestLoggable())
		{	    	
	    	// The result is logged as "true", "false" or null.
	    	logConversion(session.getLogBuilder(), type, typedValue, paramValue, result == null ? null : result.toString(), "PxBoolean");
		}
		
		return result;
	}

	
	/**
	 * Generic entry point; precision and scale are passed on unchanged.
	 */
	@Override
	public Object convert(RestSession session, ColumnMetadata2 columnMetadata, Value paramValue, long precision, int scale)
	{
		return toBoolean(session, columnMetadata, paramValue, precision, scale);
	}
}
