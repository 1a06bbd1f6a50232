package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.UuidUtil;

import java.util.UUID;

/**
 * Converts values to a GUID string. Only text, binary and GUID values are accepted; every other
 * type is reported as an invalid conversion.
 */
public class GuidConverter extends ValueConverter
{
	
	/** The Constant GUID_INSTANCE. */
	private static final GuidConverter GUID_INSTANCE = new GuidConverter();
	
	private GuidConverter()
	{
		// constructor
	}
	
	/**
	 * Gets the single instance of GuidConverter.
	 *
	 * @return The GuidConverter instance
	 */
	public static GuidConverter getInstance()
	{
		return GUID_INSTANCE;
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
	 * @return String The converted GUID string
	 */
	public String toGuid(RestSession session, ColumnMetadata2 column, Value value, long row, int offset)
	{
		String answer = null;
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
			case Date:
			case Time:
			case TimeWithTimeZone:
			case Timestamp:
			case TimestampWithTimeZone:
			case BigInt:
			case Bit:
			case Boolean:
			case Decimal:
			case Double:
			case Float:
			case Integer:
			case Numeric:
			case Position:
			case Real:
			case SmallInt:
			case TinyInt:
			{
				StringBuilder sb = new StringBuilder();
				value.appendJson(sb, true);
				reportInvalidConversion(column, type, DataType.GUID, sb.toString());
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
					// A literal in the form guid'X' is unwrapped to X before parsing.
					if (text.length() > 5 && text.startsWith("guid'") && text.charAt(text.length() - 1) == '\'')
					{
						text = text.substring(5, text.length() - 1);
					}
					
					try
					{
						// Empty text yields null without any report.
						if (text.isEmpty() == false)
						{
							// Parsing and printing again normalises the text, so uppercase hex
							// comes back in lowercase canonical form.
							UUID uuid = UUID.fromString(text);
							answer = uuid.toString();
						}
					}
					catch(Exception e)
					{
						// Unparseable text is reported with the original data, not the unwrapped
						// text.
						reportInvalidConversion(column, type, DataType.GUID, typedVal.getData());
					}
				}
				break;
			}
			case Binary:
			case Blob:
			case LongVarBinary:
			case VarBinary:
			{
				// get the uuid string from the binary value
				typedVal = (TypedDataValue)value;
				BinaryValue bin = (BinaryValue)typedVal.getData();
				// Exactly 16 bytes are formatted as a GUID. Shorter data is reported as overflow
				// and gives null.
				if (bin.length() == 16)
				{
					// raw bytes of a guid
					answer = UuidUtil.toUuidString(bin.getBytes());
				}
				else if (bin.length() < 16)
				{
					// too short for a guid
					reportOverflow(column, type, DataType.GUID, typedVal.getData());
				}
				else
				{
					// data is longer than a UUID
					answer = UuidUtil.toUuidString(bin.getBytes());
					// Longer data still yields a GUID string, and the truncation report carries
					// that string.
					reportTruncation(column, type, DataType.GUID, typedVal.getData(), answer, false);
				}
				break;
			}
			case GUID:
			{
				typedVal = (TypedDataValue)value;
				answer = (String)typedVal.getData();
				// The string is returned whatever its length. A length other than 36 is only
				// marked by the overflow report.
				if (answer.length() != 36)
				{
					// Not a UUID
					reportOverflow(column, type, DataType.GUID, typedVal.getData());
				}
				break;
			}
			default:
				// should not occur (but that doesn't stop it happening!)
		}

		LogBuilder log = session.logBuilder;
		if (log.isFinestLoggable())
		{
			logConversion(log, type, typedVal, value, answer, "PxGUID");
		}

		return answer;
	}

	@Override
	public Object convert(RestSession session, ColumnMetadata2 column, Value value, long row, int offset) {
		return toGuid(session, column, value, row, offset);
	}
}
