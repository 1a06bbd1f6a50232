package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;

import java.util.regex.Matcher;

/**
 * Value converter for strings.
 */
public class StringValueConverter extends AbstractValueConverter {

	//
	// Public constants
	//

	public static final StringValueConverter INSTANCE =
		new StringValueConverter();

	//
	// Public instance methods
	//

	/*
	 * Apply a single string transform from the string value
	 */
	public String applyFormatSpec(Object value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		if (value == null)
			return null;

		String result = (String)value;
		String spec = column.getFormatting();

		// Allow a null spec
		if ( spec == null ||
			spec.length() <= 1 ||
			spec == AbstractColumnType.SQL_LITERAL_FORMAT ||
			spec == AbstractColumnType.SQL_TEXT_FORMAT ||
			spec == AbstractColumnType.NOT_NULL_FORMAT)
			spec = " ";

		// The first character of the spec picks the transform. Any other character, including the
		// blank substituted above, leaves the text unchanged apart from the width limit. The three
		// format constants are matched by reference, so only those instances count as no spec. A
		// one-character spec is never examined here.
		switch(spec.charAt(0)) {
			// PadTo
			case '*' :
				// Takes the pad character from position 1 and the number after it, minus one. For
				// example, "*010" passes 9 and '0'.
				result = StringUtils.padTo((CharSequence) result,
					Integer.parseInt(spec.substring(2))-1, spec.charAt(1));
				break;

			// Substring from the start (+) or the end (-), with optional ",length"
			case '+' :
			case '-' :
				int firstPositionComma = spec.indexOf(',');
				int fromStart;
				int fromEnd ;

				// No length given
				if (firstPositionComma == -1) {
					// For "abcdef", "+2" gives start 2 and returns "cdef". "-2" gives start 4 and
					// returns "ef".
					fromStart = Integer.parseInt(spec.substring(1));
					if (spec.charAt(0) == '-')
						fromStart = Math.max(0, result.length() - fromStart);

					fromEnd = result.length();
				}

				// Length given
				else {
					// For "abcdef", "+1,3" gives start 1 and end min(6, 1+3) = 4, so it returns
					// "bcd".
					fromStart = Integer.parseInt(spec.substring(1,firstPositionComma));
					if (spec.charAt(0) == '-')
						fromStart = Math.max(0, result.length() - fromStart);

					fromEnd = Integer.parseInt(spec.substring(firstPositionComma+1));
					// The end is capped at the text length, so a length running past the end keeps
					// the rest of the text.
					fromEnd = Math.min(result.length(), fromStart+fromEnd);
				}

				// No results
				if (fromStart > fromEnd)
					result = "";

				// Normal range
				else
					result = result.substring(fromStart, fromEnd);
				break;

			// ^Value: the given value becomes null
			case '^' :
				// A spec of "^" alone was already replaced by a blank, so there is always at least
				// one character to compare.
				String replaceString = spec.substring(1);
				if (replaceString.equals(result))
					result = null;

				break;

			// ~Regex: keep the first group, or null if no match
			case '~' :
				// Uses the column's own pattern, not the spec text. matches() needs the whole
				// value to match, and the pattern needs at least one group.
				Matcher matcher = column.getPattern().matcher(result);
				if (matcher.matches())
					result = matcher.group(1);
				else
					result = null;

				break;
			}

		// Fit data within required maximum width specification
		if (result != null &&
			result.length() > column.getPrecision())
			result = result.substring(0, column.getPrecision());

		// The width limit runs after the transform, so padding longer than the precision is cut
		// back.
		return ValueConverter.asString(result);
	}

	/*
	 * Truncate a non-null value to the column's maximum specified width.
	 */
	public Object truncateToPrecision(String value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		// The value must not be null, or length() throws NullPointerException.
		String result = value;

		// Fit data within required maximum width specification
		if (result.length() > column.getPrecision())
			result = result.substring(0, column.getPrecision());

		return result;
	}

	/*
	 * Quote the text as a SQL string for the literal formats.
	 */
	public Object quoteString(String text, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		// Only the literal formats are quoted
		if ( column.getType().getFormatting() != AbstractColumnType.SQL_LITERAL_FORMAT &&
			column.getType().getFormatting() != AbstractColumnType.SQL_TEXT_FORMAT) {

			// Map null to empty string
			if (column.getType().getFormatting() == AbstractColumnType.NOT_NULL_FORMAT)
				return (text == null? "": text);

			return text;
		}

		// SQL null
		if (text == null)
			return "null";

		// No embedded quotes to escape
		if (text.indexOf('\'') == -1)
			return '\'' + text + '\'';

		// Doubles each embedded quote. For example, O'Brien becomes 'O''Brien'.
		return '\'' + text.replace("'", "''") + '\'';
	}

	/**
	 * This uses a fixed 128-character limit, independent of the column precision used by
	 * getObject.
	 */
	public String truncateForStorage(String value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		// Limit to 128 characters
		return ValueFormatter.limit(value, 128);
	}

	@Override
	public Object toDisplayString(Object value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		// The display form is quoted, while the object form below is truncated to the column
		// precision.
		return quoteString((String) value, column, session);
	}

	@Override
	public Object toObject(Object value, NativeColumn column,
		AbstractPhoenixSession session) throws PhoenixException {

		return truncateToPrecision((String) value, column, session);
	}

	//
	// TypeAccessor implementation
	//

	@Override
	public String getText(Object value, Object column, Object session)
		throws PhoenixException {

		return truncateForStorage((String) value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}

	@Override
	public Object getDisplayString(Object value, Object column, Object session)
		throws PhoenixException {

		return quoteString((String) value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}

	@Override
	public Object getObject(Object value, Object column, Object session)
		throws PhoenixException {

		return truncateToPrecision((String) value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}

	@Override
	public Object parseObject(Object value, Object column, Object session)
		throws PhoenixException {

		return applyFormatSpec(value, (NativeColumn) column,
			(AbstractPhoenixSession) session);
	}
}
