/*
 * Parses JSON text from a character stream into DataFactory elements: strings, booleans, ints,
 * longs, numbers, lists and objects, with the literal null giving no element. readDataElement
 * chooses the value kind from its first non-whitespace character and recurses through readList and
 * readObject. Every character comes through readRawChar, which decodes escapes and tracks line,
 * column and offset. Marking the reader before each read gives one character of pushback for
 * unread. setInput must supply the reader before parsing, and syntax errors are thrown by fail
 * with the current position.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringInterner;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataList;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataObject;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.InputSource;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.HexDigits;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import static java.util.logging.Level.FINEST;

/**
 * Base class for readers that parse JSON input into data elements,
 * reporting parse errors through <code>ApiException</code>.
 */
public abstract class PhoenixJsonReader extends PhoenixReaderBase
{
	/**
	 * Creates the reader.
	 *
	 * @param statement associated statement
	 * @param request associated request
	 * @param metaDatabase associated database
	 */
	public PhoenixJsonReader(QueryStatement statement, Request request, AbstractResultSetBase metaDatabase)
	{
		super(statement, request, metaDatabase);
		// With lenient on, a number that is not a plain integer within long range is kept as its
		// text, not parsed as a double or decimal.
		lenient = true;
	}

	protected BufferedReader reader;
	protected int line;
	protected int column;
	protected int _offset;
	/**
	 * Position from before the latest readRawChar call, restored by unread.
	 */
	protected int savedLine;
	protected int savedColumn;
	/**
	 * True when the last character came from a backslash escape, so readString and readName keep a
	 * decoded quote instead of ending.
	 */
	protected boolean escaped;
	protected boolean lenient;

	protected Map<StringInterner, String> internedStrings = new HashMap<StringInterner, String>();
	int count = 0;

	/**
	 * Returns the String stored for the interner key of the builder's text, and builds it from the
	 * builder only when the key is new.
	 */
	private String internString(StringBuilder stringBuilder)
	{
		StringInterner interner = StringInterner.intern(stringBuilder);
		return internedStrings.computeIfAbsent(interner, x->stringBuilder.toString());
	}
	


	@Override
	public void setInput(InputSource inputSource)
	{
		// Must run before any read method, since every read goes through reader.
		reader = inputSource.getReader();
		inputCount++;
	}

	protected DataElement readNamedDataElement()
	{
		if(logBuilder.isFinestLoggable()) logBuilder.log(FINEST, "readNamedDataElement");
		String name = readName();
		expect(':');
		return readDataElement(name);
	}

	protected DataElement readDataElement(String name)
	{
		if(logBuilder.isFinestLoggable())
		{
			logBuilder.startLogMessage();
			logBuilder.addLogPair("name", name);
			logBuilder.log(FINEST, "readDataElement");
		}
		DataElement dataElement = null;

		// The first non-whitespace character picks the value kind, and for strings and numbers it
		// is unread so the next reader sees it again.
		char tag = nextNonWhitespace();
		if(tag == 'n')
		{
			// null creates no element, so this method returns null for it.
			expectLiteral("null");
		}
		else if(tag == '"')
		{
			unread();
			String __fieldValue = readString();
			dataElement = DataFactory.factory.createString(name, __fieldValue);
		}
		else if(tag == 't')
		{
			expectLiteral("true");
			dataElement = DataFactory.factory.createTrue(name);
		}
		else if(tag == 'f')
		{
			expectLiteral("false");
			dataElement = DataFactory.factory.createFalse(name);
		}
		else if(tag == '[')
		{
			dataElement = readList(name);
		}
		else if(tag == '{')
		{
			dataElement = readObject(name);
		}
		else  // assume a numerical value
		{
			unread();
			String fieldValue = readNumber();

			// Example: 3000000000 parses as a long but exceeds Integer.MAX_VALUE, so it becomes a
			// long element, while 42 becomes an int. Digits past long range throw
			// NumberFormatException and go on to the steps below.
			if(integral)
			{
				try
				{
					long value = Long.parseLong(fieldValue);
					if(value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
					{
						dataElement = DataFactory.factory.createInt(name, (int) value);
					}
					else
					{
						dataElement = DataFactory.factory.createLong(name, value);
					}
				}
				catch(NumberFormatException e)
				{
					// not a proper integer
				}
			}

			// in lenient mode non-integral numbers are kept as strings
			if(dataElement == null && lenient)
			{
				dataElement = DataFactory.factory.createString(name, fieldValue);
			}

			// Reached when no element was made above, and tries a double first, then BigDecimal,
			// failing when neither accepts the text.
			if(dataElement == null)
			{
				try
				{
					double value = Double.parseDouble(fieldValue);
					dataElement = DataFactory.factory.createDouble(name, value);
				}
				catch(NumberFormatException e)
				{
					// not a proper float
				}
			}

			if(dataElement == null)
			{
				try
				{
					BigDecimal value = new BigDecimal(fieldValue);
					dataElement = DataFactory.factory.createDecimal(name, DataType.Decimal, value);
				}
				catch(NumberFormatException e)
				{
					fail(9948, fieldValue);
				}
			}
		}
		return dataElement;
	}

	protected DataList readList(String name)
	{
		if(logBuilder.isFinestLoggable())
		{
			logBuilder.startLogMessage();
			logBuilder.addLogPair("name", name);
			logBuilder.log(FINEST, "readList");
		}
		DataElement dataElement = null;
		DataList dataList = new DataList(name);
		// An immediate ']' gives an empty list. Otherwise the character is unread and
		// comma-separated elements are read, each with an empty name.
		if(']' != nextNonWhitespace())
		{
			unread();
			dataList.add(readDataElement(""));
			while(accept(','))
			{
				dataList.add(readDataElement(""));
			}
			expect(']');
		}
		return dataList;
	}

	protected DataObject readObject(String name)
	{
		if(logBuilder.isFinestLoggable())
		{
			logBuilder.startLogMessage();
			logBuilder.addLogPair("name", name);
			logBuilder.log(FINEST, "readUDT");
		}
		DataObject dataObject = new DataObject(name);
		char nextChar = nextNonWhitespace();
		// A non-empty object needs at least one quoted name, so input such as "{,}" fails in
		// readName.
		if(nextChar != '}')
		{
			unread();
			do
			{
				String fieldName = readName();
				expect(':');
				dataObject.addField(readDataElement(fieldName));
			}
			while(accept(','));
			expect('}');
		}
		return dataObject;
	}

	protected void expect(char toMatch)
	{
		if(logBuilder.isFinestLoggable())
		{
			logBuilder.startLogMessage();
			logBuilder.addLogPair("expecting", "'" + toMatch + "'");
			logBuilder.log(FINEST, "requires");
		}
		char nextChar = nextNonWhitespace();
		// Skips whitespace first, and a mismatch consumes the character and fails with the
		// expected and actual characters.
		if(nextChar != toMatch) fail(9949, Character.toString(toMatch), Character.toString(nextChar));
	}

	protected void expectLiteral(String expectedString)
	{
		if(logBuilder.isFinestLoggable())
		{
			logBuilder.startLogMessage();
			logBuilder.addLogPair("expecting", '"' + expectedString + '"');
			logBuilder.log(FINEST, "requires");
		}
		char[] checkedChars = new char[expectedString.length()];
		int index = 0;
		// The first character was already consumed in readDataElement, so only the rest are read.
		// Example: expecting "true" with input "trx", the mismatch at 'x' reports "tr".
		checkedChars[index++] = expectedString.charAt(0);
		while(index < expectedString.length())
		{
			char ch = readChar();
			checkedChars[index] = ch;
			if(ch != expectedString.charAt(index++)) fail(9949, expectedString, new String(checkedChars, 0, index - 1));
		}
	}

	protected boolean accept(char toMatch)
	{
		if(logBuilder.isFinestLoggable())
		{
			logBuilder.startLogMessage();
			logBuilder.addLogPair("expecting", "'" + toMatch + "'");
			logBuilder.log(FINEST, "accepts");
		}
		char nextChar = nextNonWhitespace();
		if(nextChar == toMatch) return true;
		// Puts back the non-matching character for the caller, but skipped whitespace is not
		// restored.
		unread();
		return false;
	}


	/**
	 * Shared by readNumber, readString and readName, each of which clears it first, so its text
	 * holds only until the next such call.
	 */
	protected StringBuilder builder = new StringBuilder();
	/**
	 * Set by readNumber, false once a fraction or exponent is seen, and read by readDataElement to
	 * choose integer parsing.
	 */
	protected boolean integral = true;

	/**
	 * Read the next number.
	 *
	 * @return a number string
	 */
	protected String readNumber()
	{
		builder.setLength(0);
		integral = true;
		char ch = readChar();
		if(ch == '-')
		{
			builder.append(ch);
			ch = readChar();
		}

		// At least one digit must follow the optional minus sign, so "-x" fails here.
		if(!Character.isDigit(ch)) fail(9950, Character.toString(ch));

		builder.append(ch);
		ch = readChar();

		while(Character.isDigit(ch))
		{
			builder.append(ch);
			ch = readChar();
		}

		// Example: "-12.5e+3" collects the minus, 12, the point, 5, e, + and 3, and ends with
		// integral false.
		if(ch == '.')
		{
			integral = false;
			builder.append(ch);
			ch = readChar();
			while(Character.isDigit(ch))
			{
				builder.append(ch);
				ch = readChar();
			}
		}

		if(ch == 'e' || ch == 'E')
		{
			integral = false;
			builder.append(ch);
			ch = readChar();
			// collect +, -, and whatever follows

			if(ch == '-' || ch == '+')
			{
				builder.append(ch);
				ch = readChar();
			}

			// collect all digits that follow
			while(Character.isDigit(ch))
			{
				builder.append(ch);
				ch = readChar();
			}
		}
		// The character that ended the number, such as ',' or '}', is put back for the caller.
		unread();
		return builder.toString();
	}

	/**
	 * Read the next string value.
	 *
	 * @return a string value
	 */
	protected String readString()
	{
		expect('"');
		char ch;
		builder.setLength(0);
		for(; ; )
		{
			ch = readChar();
			// A quote decoded from an escape sets escaped, so it is appended instead of ending the
			// string.
			if(escaped || ch != '"')
			{
				builder.append(ch);
			}
			else
			{
				return builder.toString();
			}
		}
	}

	/**
	 * Read the next json element name string such as: <code>{"name": "add me"}</code>
	 *
	 * @return an interned name string
	 */
	protected String readName()
	{
		expect('"');
		char ch;
		builder.setLength(0);
		for(; ; )
		{
			ch = readChar();
			if(escaped || ch != '"')
			{
				builder.append(ch);
			}
			else
			{
				// Unlike readString, names go through internString.
				return internString(builder);
			}
		}
	}

	/**
	 * Read the next non-whitespace character from the stream.
	 *
	 * @return a character (this is JSON)
	 */
	protected char nextNonWhitespace()
	{
		char ch;
		do
		{
			// readChar fails at end of stream, so this loop cannot run past it.
			ch = readChar();
		}
		while(Character.isWhitespace(ch));
		return ch;
	}

	/**
	 * Read the next character from the stream, failing at end of stream.
	 * Escape sequences such as \b \n \r \t are decoded into the characters
	 * they stand for.
	 *
	 * @return a character (this is JSON)
	 */
	protected char readChar()
	{
		// Passing true makes end of stream fail, so -1 is never cast to a char here.
		return (char) readRawChar(true);
	}

	/**
	 * Read the next character from the stream, decoding escape sequences.
	 *
	 * @param eofFails whether reaching the end of the stream fails the parse
	 * @return a character, or -1 at end of stream
	 */
	protected int readRawChar(boolean eofFails)
	{
		try
		{
			savedLine = line;
			savedColumn = column;

			reader.mark(6);

			int ch = reader.read();

			_offset++;

			switch(ch)
			{
				case '\n':
					line++;
					column = 0;
					break;

				// Carriage return does not move the column, so CRLF counts as one line break.
				case '\r':
					break;

				default:
					column++;
					break;
			}
			escaped = (ch == '\\');
			if(escaped)
			{
				ch = reader.read();
				_offset++;
				column++;
				switch(ch)
				{
					case 'b':
						return '\b';
					case 'f':
						return '\f';
					case 'n':
						return '\n';
					case 'r':
						return '\r';
					case 't':
						return '\t';
					case '"':
						return '"';
					case '\\':
						return '\\'; // reread
					case '/':
						return '/';
					// A backslash at end of stream comes back as a backslash, before the
					// end-of-stream check below.
					case -1: // stopped at a '\' at end of stream
						return '\\';

					case 'u':
						ch = 0;
						for(int index = 1; index <= 4; index++)
						{
							int c = reader.read();
							if(c == -1) fail(9952);
							int hex = HexDigits.digitValue(c);
							_offset++;
							column++;
							if(hex != -1)
							{
								ch *= 16;
								ch += hex;
							}
							else
							{
								fail(9951, Character.toString((char) c));
								break;
							}
						}
						break;

					// Any other escaped character is returned as itself, without the backslash.
					default:
						break;
				}
			}
			if(-1 == ch && eofFails) fail(9952);
			return ch;
		}
		catch(IOException e)
		{
			throw ApiException.create(e, "read() from PhoenixJSONReader");
		}
	}

	/**
	 * Roll back the stream by one character.
	 */
	protected void unread()
	{
		// Gives one character of pushback: reset returns to the mark set by the latest
		// readRawChar, with the line and column saved before it.
		_offset--;
		line = savedLine;
		column = savedColumn;
		try
		{
			reader.reset();
		}
		catch(IOException e)
		{
			throw ApiException.create(e, "Unable to reset data stream");
		}
	}

	/**
	 * Fail the parsing of the input.
	 *
	 * @param errorCode error
	 * @param params optional error parameters
	 */
	protected void fail(int errorCode, String... params)
	{
		// Line, column and the offset of the last character read come first, then the caller's
		// params, and the method always ends by throwing.
		Object[] oParams = new Object[3 + (params == null ? 0 : params.length)];
		oParams[0] = line;
		oParams[1] = column;
		oParams[2] = _offset - 1;
		if(params != null) System.arraycopy(params, 0, oParams, 3, params.length);
		throw ApiException.create(errorCode, oParams);
	}

}
