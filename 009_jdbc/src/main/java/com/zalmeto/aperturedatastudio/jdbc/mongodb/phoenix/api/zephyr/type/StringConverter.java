package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ValueFormatter;

import java.util.regex.Matcher;

/**
 * Class for dealing with conversion from string to object in the native
 * application layout
 */
public class StringConverter extends AbstractTypeConverter
{

	/**
	 * A static instance of the type converter.
	 */
	public static final StringConverter INSTANCE = new StringConverter();

	/**
	 * Format a string according to the current format string, given by the
	 * applications binding
	 * 
	 * @param _value
	 *            The string to format
	 * @param _field
	 *            The application field
	 * @return The formatted string
	 */
	public String applyFormatting(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		if(_value == null)
		{
			return null;
		}
		
		// Easier this way - the raw value is always this because
		// of the way this function is called
		String value = (String) _value;

		// Access the field's format string
		String formatString = _field.getFormatting();
		// Format strings are compared by reference, so only the shared constants match. A null,
		// one-character or marker format becomes " ", which matches no case and leaves the value
		// untouched.
		if((formatString == null) || (formatString.length() <= 1) || (formatString == BaseColumnType.FORMAT_JDBC_ESCAPE) || (formatString == BaseColumnType.FORMAT_QUOTED)
				|| (formatString == BaseColumnType.FORMAT_NULL_AS_EMPTY))
		{
			formatString = " ";
		}

		// Otherwise we have a formatting string and it's either a
		// substring
		// operation or the value is to be ignored
		switch(formatString.charAt(0))
		{
		case '^': // substring comparison match
			// "^N/A" turns the value "N/A" into null. Any other value passes through.
			if(formatString.substring(1).equals(value))
			{
				// Bulk value match, so return NULL
				value = null;
			}
			break;
		case '*': // a character repeated
			// The fill character is the second character and the count comes from the third
			// character on. "*05" passes fill '0' and 5 - 1 = 4.
			value = StringUtils.pad((CharSequence) value, Integer.parseInt(formatString.substring(2)) - 1, formatString.charAt(1));
			break;
		case '+':
		case '-':
			// Substring operations. Work out whether it's a start/end
			// offset or a start + length move
			int commaOffset = formatString.indexOf(',');
			int startOffset = 0;
			int endOffset = 0;
			// With no comma the value runs from the offset to the end. "+2" on "abcdef" gives
			// "cdef". "-2" counts from the right and gives "ef".
			if(commaOffset == -1)
			{
				startOffset = Integer.parseInt(formatString.substring(1));

				// if it's a '-', then handle as string from right
				if(formatString.charAt(0) == '-')
				{
					startOffset = value.length() - startOffset;
				}
				endOffset = value.length();
			}
			else
			{
				startOffset = Integer.parseInt(formatString.substring(1, commaOffset));

				// if it's a '-', then handle as string from right
				if(formatString.charAt(0) == '-')
				{
					startOffset = value.length() - startOffset;
				}

				// With a comma, the second number is a length, capped at the value's end. "+1,3"
				// on "abcdef" gives "bcd". "-4,2" gives start 2 and end 4, so "cd".
				endOffset = Math.min(value.length(), startOffset + Integer.parseInt(formatString.substring(commaOffset + 1)));
			}
			// A start past the end yields an empty string instead of a substring exception.
			startOffset = Math.max(0, startOffset);
			if(startOffset > endOffset)
			{
				value = "";
			}
			else
			{
				value = value.substring(startOffset, endOffset);
			}
			break;
		case '~':
			// The match uses the field's regex, not the text after '~'. The whole value must
			// match. Group 1 is kept, and no match gives null.
			Matcher m = _field.getRegex().matcher(value);
			if(m.matches())
			{
				value = m.group(1);
			}
			else
			{
				value = null;
			}
			break;
		}
		// Beasue strings are fixed width, it's easy to enforce a
		// precision
		if((value != null) && (value.length() > _field.getPrecision()))
		{
			value = value.substring(0, _field.getPrecision());
		}

		// We've finished, so return the formatted string
		return NumericValues.stringValue(value);
	}

	/**
	 * Limit a string to a certain length. Stored value is the native field
	 * precision.
	 */
	public Object truncateToPrecision(String _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		String temp = _value;
		// _value must be non-null here.
		if(temp.length() > _field.getPrecision())
		{
			temp = temp.substring(0, _field.getPrecision());
		}
		return temp;
	}

	/**
	 * Ensure that a string for use in a SQL expression is correctly quoted.
	 * 
	 * @param _value
	 *            The string to be analysed
	 * @param _field
	 *            The binding that defines the field
	 * @return The escaped string, suitable for use in SQL.
	 */
	public Object quoteString(String _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		// Reference comparison against the shared format constants. A null value becomes the
		// unquoted null keyword. Quotes are doubled, so O'Brien becomes 'O''Brien'.
		if((_field.getNativeType().getFormatting() == BaseColumnType.FORMAT_JDBC_ESCAPE) || (_field.getNativeType().getFormatting() == (BaseColumnType.FORMAT_QUOTED)))
		{
			// Speedy check for NULL
			if(_value == null)
				return "null";

			if(_value.indexOf('\'') == -1) // no embedded quotes
			{
				return '\'' + _value + '\'';
			}
			// Value has an embedded quote, so double it to escape
			return '\'' + _value.replace("'", "''") + '\'';
		}
		else if(_field.getNativeType().getFormatting() == BaseColumnType.FORMAT_NULL_AS_EMPTY)
		{
			// Under FORMAT_NULL_AS_EMPTY a null value becomes "". Other values pass through
			// unquoted.
			return (_value == null) ? "" : _value;
		}
		// Any other format passes the value through unchanged, and null stays null.
		return _value;
	}

	/**
	 * The displayed value is limited to a maximum of 128 characters.
	 */
	public String limitLength(String _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return ValueFormatter.truncate(_value, 128);
	}

	@Override
	public Object convertToQuery(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		// Both query entry points route to quoteString, so convertToQuery and toQuery always
		// agree.
		return quoteString((String) _value, _field, _session);
	}

	@Override
	public Object convertToNative(Object _value, NativeMetaField _field, RestSession _session) throws PhoenixException
	{
		return truncateToPrecision((String) _value, _field, _session);
	}

	@Override
	public String toString(Object _value, Object _field, Object _session) throws PhoenixException
	{
		return limitLength((String) _value, (NativeMetaField) _field, (RestSession) _session);
	}

	@Override
	public Object toQuery(Object _value, Object _field, Object _session) throws PhoenixException
	{
		return quoteString((String) _value, (NativeMetaField) _field, (RestSession) _session);
	}

	@Override
	public Object toNative(Object _value, Object _field, Object _session) throws PhoenixException
	{
		return truncateToPrecision((String) _value, (NativeMetaField) _field, (RestSession) _session);
	}

	@Override
	public Object toJava(Object _rawValue, Object _field, Object _session) throws PhoenixException
	{
		return applyFormatting(_rawValue, (NativeMetaField) _field, (RestSession) _session);
	}
}
