/*
 * Turns a column spec string into a ColumnTypeSpec, and turns a RestField back into a spec string.
 * The spec is a letter-only type name, then an optional "(length)" or "(length.scale)", then an
 * optional "=default", then one optional flag keyword after a comma, then a free remainder after
 * another comma. parseSpec moves a single cursor through the string from left to right, and each
 * stage skips spaces and tabs first. When an optional part is malformed, the cursor goes back to a
 * saved position. The flag keywords come from the implemented Directives interface. formatSpec
 * writes the type, size, default, one flag and, for date and time types, a format.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ColumnTypeSpec;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Parser for column specs.
 */
public class ColumnSpecParser implements Directives
{

	private ColumnSpecParser()
	{

	}

	/**
	 * Parses a column spec and creates corresponding TypeSpec.
	 * 
	 * @param columnSpec
	 *            Column spec string.
	 * @param columnName
	 *            Column name
	 * @param table
	 *            Table the column belongs to
	 * @return TypeSpec instance
	 */
	public static ColumnTypeSpec parseSpec(String columnSpec, String columnName, JsonTable table)
	{
		// s is the only read cursor. ronly stays null unless #readonly is seen, and nnull starts
		// true until a not-null flag clears it.
		int s = 0;
		String str, def = null;
		Boolean ronly = null;
		boolean key = false, nnull = true;
		String rem = null;
		char c;
		StringBuilder sb = new StringBuilder();

		while (s < columnSpec.length() && isSpace(columnSpec, s))
			s++;
		// The type name is the leading run of ASCII letters, so "varchar(20)" gives "varchar" and
		// stops at the parenthesis.
		while (s < columnSpec.length() && isLetterAt(columnSpec, s))
			sb.append(columnSpec.charAt(s++));
		str = sb.toString();
		sb.setLength(0);

		while (s < columnSpec.length() && isSpace(columnSpec, s))
			s++;

		// p and q hold the first and second numbers, with -1 meaning absent. r saves the cursor so
		// a parenthesis that never closes can be undone.
		int p = -1, q = -1, r = s;

		if (s < columnSpec.length() && columnSpec.charAt(s) == '(') {

			s++;
			while (s < columnSpec.length() && isSpace(columnSpec, s))
				s++;
			while (s < columnSpec.length() && isDigitAt(columnSpec, s))
				sb.append(columnSpec.charAt(s++));
			p = StringUtils.parseInt(sb);
			sb.setLength(0);

			// Either '.' or ',' separates the numbers, so "decimal(10,2)" and "decimal(10.2)" both
			// give p=10 and q=2.
			if (s < columnSpec.length()
					&& (columnSpec.charAt(s) == '.' || columnSpec.charAt(s) == ','))
			{
				s++;
				while (s < columnSpec.length() && isDigitAt(columnSpec, s))
					sb.append(columnSpec.charAt(s++));
				q = StringUtils.parseInt(sb);
				sb.setLength(0);
			}

			while (s < columnSpec.length() && isSpace(columnSpec, s))
				s++;

			if (s < columnSpec.length() && columnSpec.charAt(s) == ')')
				s++; // )
			else {
				// no closing parenthesis: ignore length and precision
				s = r;
				p = -1;
				q = -1;
			}
		}

		while (s < columnSpec.length() && isSpace(columnSpec, s))
			s++;

		if (s < columnSpec.length() && columnSpec.charAt(s) == '=') {

			s++; // =

			// q2 holds the open quote character, or a space when outside quotes. q3 stacks the
			// closing brackets still expected.
			char q2 = ' ';
			Deque<Character> q3 = new LinkedList<>();
			r = s;
			boolean pgap = false;

			// default value runs up to the first comma outside quotes and brackets
			while (s < columnSpec.length()) {

				c = columnSpec.charAt(s);

				switch (c) {
				// A backslash skips the next character, so an escaped quote or comma does not
				// change the state.
				case '\\':
					s++;
					break;
				case '\'':
				case '"':
					if (q2 == c)
						q2 = ' ';
					else
						q2 = c;
					break;
				case '(':
					if (q2 == ' ')
						q3.push(')');
					break;
				case '[':
					if (q2 == ' ')
						q3.push(']');
					break;
				case ']':
				case ')':
					if (q2 == ' ')
						if (!q3.isEmpty() && c == q3.peek())
							q3.pop();
					break;
				// A comma ends the default only outside quotes with every bracket closed. In
				// "='a,b',#key" it stops at the comma after the closing quote.
				case ',':
					pgap = q2 == ' ' && q3.isEmpty();
					break;
				}

				if (pgap)
					break;
				else
					s++;
			}

			// With no ending comma, the default runs to the end of the string.
			def = s < columnSpec.length() ? columnSpec.substring(r, s) : columnSpec.substring(r);
		}

		while (s < columnSpec.length() && isSpace(columnSpec, s))
			s++;

		// Only one flag is read, matched case-insensitively. If no keyword follows the comma, s
		// returns to the comma so the remainder step below still sees it.
		if (s < columnSpec.length() && columnSpec.charAt(s) == ',') {
			r = s;
			s++; // ,
			while (s < columnSpec.length() && isSpace(columnSpec, s))
				s++;
			if (matchesKeywordAt(columnSpec, s, keyKey)) {
				s = skipSpacesAfter(columnSpec, s, keyKey);
				key = true;
			}
			else if (matchesKeywordAt(columnSpec, s, readOnlyKey)) {
				s = skipSpacesAfter(columnSpec, s, readOnlyKey);
				ronly = true;
			}
			else if (matchesKeywordAt(columnSpec, s, notNullKey)) {
				s = skipSpacesAfter(columnSpec, s, notNullKey);
				// #notnull and #nonnull both clear nnull.
				nnull = false;
			}
			else if (matchesKeywordAt(columnSpec, s, nonNullKey)) {
				s = skipSpacesAfter(columnSpec, s, nonNullKey);
				nnull = false;
			}
			else
				s = r;
		}

		while (s < columnSpec.length() && isSpace(columnSpec, s))
			s++;

		// Text after the next comma, less any leading spaces, becomes the remainder. A comma with
		// nothing after it leaves rem null.
		if (s < columnSpec.length() && columnSpec.charAt(s) == ',') {
			r = skipSpacesAfter(columnSpec, s, ",");
			if (r < columnSpec.length())
				rem = columnSpec.substring(r);
		}

		DataType type = JsonDataType.typeForName(str);
		int ln, pr;

		if (type == null) {

			// For JSON with no length, or a length below 1, ZERO_LENGTH is returned. Otherwise the
			// spec carries p and true.
			if (str.equalsIgnoreCase("JSON"))
				if (p < 1)
					return ColumnTypeSpec.ZERO_LENGTH;
				else
					return new ColumnTypeSpec(p, true);
			else
				throw ApiException.create(9800,
						new Object[] { str, table.getSchema().getName(), table.getName(), columnName });
		}

		NumericPrecisionType jtype = (NumericPrecisionType) JsonDataType.INSTANCE.lookupType(type.name());

		// Time types take their fraction digits from p, not q. Time(3) gives pr=3 and ln=3+9=12,
		// Time(0) gives 8, and Timestamp(6) gives 6+20=26. Decimal or Numeric without numbers gets
		// length 16 and the type's default scale.
		switch (jtype.getDataType()) {
		case Decimal:
		case Numeric:
			pr = q < 0 ? jtype.getDefaultScale() : q;
			ln = p <= 0 ? 16 : p;
			break;
		case Time:
			pr = p < 0 ? jtype.getDefaultScale() : p;
			ln = pr == 0 ? 8 : pr + 9;
			break;
		case TimeWithTimeZone:
			pr = p < 0 ? jtype.getDefaultScale() : p;
			ln = pr == 0 ? 14 : pr + 15;
			break;
		case Timestamp:
			pr = p < 0 ? jtype.getDefaultScale() : p;
			ln = pr == 0 ? 19 : pr + 20;
			break;
		case TimestampWithTimeZone:
			pr = p < 0 ? jtype.getDefaultScale() : p;
			ln = pr == 0 ? 25 : pr + 26;
			break;
		default:
			pr = q < 0 ? jtype.getDefaultScale() : q;
			// For other types, a missing or zero length falls back to the type's default length.
			ln = p <= 0 ? jtype.getDefaultLength() : p;
		}

		return new ColumnTypeSpec(type, ln, pr, key, nnull, ronly, rem, def);
	}

	/**
	 * Only the spec characters are lowercased, so the keyword passed in must already be lowercase.
	 * Returns false when the keyword would run past the end.
	 */
	private static boolean matchesKeywordAt(String columnSpec, int offset, String keyword)
	{
		int len = keyword.length();
		if (offset + len > columnSpec.length())
			return false;
		for (int i = 0; i < len; i++)
			if (Character.toLowerCase(columnSpec.charAt(i + offset)) != keyword.charAt(i))
				return false;
		return true;
	}

	/**
	 * Assumes the keyword is present at offset. Returns the position after it and any following
	 * spaces or tabs.
	 */
	private static int skipSpacesAfter(String columnSpec, int offset, String keyword)
	{
		offset += keyword.length();
		while (offset < columnSpec.length() && isSpace(columnSpec, offset))
			offset++;
		return offset;
	}

	/**
	 * Only space and tab count as whitespace here.
	 */
	private static boolean isSpace(String columnSpec, int offset)
	{
		return columnSpec.charAt(offset) == ' ' || columnSpec.charAt(offset) == '\t';
	}

	private static boolean isLetterAt(String columnSpec, int offset)
	{
		return columnSpec.charAt(offset) >= 'A' && columnSpec.charAt(offset) <= 'Z'
				|| columnSpec.charAt(offset) >= 'a' && columnSpec.charAt(offset) <= 'z';
	}

	private static boolean isDigitAt(String columnSpec, int offset)
	{
		return columnSpec.charAt(offset) >= '0' && columnSpec.charAt(offset) <= '9';
	}

	/**
	 * Formats a column definition as string.
	 * 
	 * @param column
	 *            Column definition
	 * @param key
	 *            <code>true</code> to display #key flag
	 * @param nullable
	 *            <code>false</code> to display #notnull flag
	 * @return String that specifies type and other constraints for the column.
	 */
	public static String formatSpec(RestField column, boolean key, boolean nullable)
	{
		final DataType type = column.getColumnType().getDataType();
		final StringBuilder sb = new StringBuilder();
		sb.append(type.toString());
		switch (type) {
		case Bit:
		case Blob:
		case Clob:
			// Bit, Blob and Clob always show their length.
			sb.append('(').append(column.getLength()).append(')');
			break;
		case Char:
		case VarChar:
		case VarCharIgnoreCase:
		case Binary:
		case VarBinary:
		case LongVarChar:
		case LongVarBinary:
		case NVarChar:
			int odbcType = column.getOdbcType();
			int precision = column.getTable().getSchema().getDialect().getTypePrecision(odbcType);
			int length = column.getLength();
			// String and binary types show a length only when it is positive and differs from the
			// dialect's precision for the column's ODBC type. A VarChar at that precision prints
			// as just the type name.
			if (length > 0 && length != precision)
				sb.append('(').append(length).append(')');
			break;
		case Time:
		case Timestamp:
		case TimeWithTimeZone:
		case TimestampWithTimeZone:
			// Time types print their scale, which parseSpec reads back as p for these types.
			sb.append('(').append(column.getScale()).append(')');
			break;
		case Numeric:
		case Decimal:
			// The dot separator here is one parseSpec accepts.
			sb.append('(').append(column.getPrecision()).append('.').append(column.getScale()).append(')');
			break;
		default:
			break;
		}

		if (column.getDefaultValue() != null)
			sb.append('=').append(column.getDefaultValue());

		// #key takes precedence over #notnull, and only one flag is written, matching parseSpec's
		// single flag.
		if (key)
			sb.append(',').append(keyKey);
		else if (!nullable)
			sb.append(',').append(notNullKey);
		switch (type) {
		case Date:
		case Time:
		case Timestamp:
		case TimeWithTimeZone:
		case TimestampWithTimeZone:
			// The format follows a comma, where parseSpec would read it back as the remainder.
			if (column.getFormat() != null)
				sb.append(',').append(column.getFormat());
			break;
		default:
			break;
		}

		return sb.toString();
	}
}
