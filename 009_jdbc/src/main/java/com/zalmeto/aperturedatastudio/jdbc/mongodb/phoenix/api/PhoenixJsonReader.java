package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ListValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.UdtValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractQuery;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DigitCodec;
import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Parsing methods for Phoenix's streaming JSON format.
 * Characters are read one at a time from a {@link BufferedReader}; a single
 * character of look-ahead is undone with mark()/reset().
 */
public abstract class PhoenixJsonReader
        extends RowDataReader
{
	public PhoenixJsonReader(
			final NestedSelect query,
			final RestSession session,
			final ResultSetBase resultSet)
	{
		super(query, session, resultSet);
	}

	/**
	 * Takes the reader to parse from the given source and advances the page count.
	 */
	@Override
	public void setReaderInitialState(
			final AbstractQuery resultSet)
	{
		reader = resultSet.getReader();
		// Counts one page for every reader handed over by a new page of results.
		pageInQuery++;
	}

	/**
	 * Read a data element preceded by its quoted name and a colon.
	 * @return The value read, or null for a JSON null
	 */
	protected Value readNamedDataElement()
	{
		if(logger.isFinestLoggable()){
			logger.log(Level.FINEST, "readNamedDataElement");
		}
		final String name1 = readKey();
		expect(':');
		return readDataElement(name1);
	}

	/**
	 * Read a data element: null, a string, a boolean, a number, a list or an object.
	 * @param name The value's name
	 * @return The value read, or null for a JSON null
	 */
	protected Value readDataElement(final String name)
	{
		if (logger.isFinestLoggable()) {
			logger.startLogMessage();
			logger.addLogPair("name", name);
			logger.log(Level.FINEST, "readDataElement");
		}
		final Value value = null;
		// A literal's first character has already been taken here, so expectLiteral only checks
		// the characters after it.
		final char charOrig = readNonWhitespaceChar();
		Value value1;
		if (charOrig == 'n') { // null
			expectLiteral("null");
			value1 = null;
		} else if (charOrig == '"') { // quoted string
			// Put the quote back, because readString expects to consume the opening quote itself.
			rewind();
			final String str = readString();
			value1 = ValueFactory.INSTANCE.ofVarChar(name, str);
		} else if (charOrig == 't') { // true
			expectLiteral("true");
			value1 = ValueFactory.INSTANCE.simpleValue(name);
		} else if (charOrig == 'f') { // false
			expectLiteral("false");
			value1 = ValueFactory.INSTANCE.booleanValue(name);
		} else if (charOrig == '[') { // list
			value1 = readList(name);
		} else if (charOrig == '{') { // object
			value1 = readObject(name);
		} else { // number
			// Put back the sign or first digit for readNumber. Any other character, such as the
			// ']' after a trailing comma in "[1,]", also lands here and fails with 9950.
			rewind();
			final String str = readNumber();
			value1 = null;
			if(integral){
				try{
					// Integral text within int range becomes an Integer ("42"), beyond it a BigInt
					// ("2147483648"). Text beyond long makes parseLong throw and falls through to
					// Decimal.
					final long bi = Long.parseLong(str);
					if(bi >= Integer.MIN_VALUE && bi <= Integer.MAX_VALUE){
						value1 = ValueFactory.INSTANCE.ofInteger(name, Integer.valueOf((int) bi));
					}else{
						value1 = ValueFactory.INSTANCE.ofBigInt(name, Long.valueOf(bi));
					}
				}catch(final NumberFormatException nfe){
				}
			}
			if(value1 == null) {
				try {
					// Handles fractions, exponents and integers beyond long. Text like "1e", with
					// no exponent digits, passes readNumber but fails here with 9948.
					final BigDecimal bd = new BigDecimal(str);
					value1 = ValueFactory.INSTANCE.forceValue(name, DataType.Decimal, bd);
				} catch (final NumberFormatException nfe) {
					throwError(9948, str);
				}
			}
		}
		return value1;
	}

	/**
	 * Parse/read an array in our json.  Basically, read in an array.
	 * @param name The List's name
	 * @return A {@link ListValue}
	 */
	protected ListValue readList(final String name)
	{
		if(logger.isFinestLoggable()){
			logger.startLogMessage();
			logger.addLogPair("name", name);
			logger.log(Level.FINEST, "readList");
		}
		final Value value = null;
		final ListValue list = new ListValue(name);
		final char charOrig = readNonWhitespaceChar();
		// A ']' right after '[' is an empty list. Otherwise every element is named "".
		if (charOrig != ']') { // []
			rewind();
			// read and add 1 value
			list.add(readDataElement(""));
			while (accept(',')) {
				// add all other values
				list.add(readDataElement(""));
			}
			expect(']');
		}
		return list;
	}

	/**
	 * Parse/read an object
	 */
	protected UdtValue readObject(final String name)
	{
		if(logger.isFinestLoggable()){
			logger.startLogMessage();
			logger.addLogPair("name", name);
			logger.log(Level.FINEST, "readUDT");
		}
		final UdtValue value = new UdtValue(name);
		final char charOrig = readNonWhitespaceChar();
		// A '}' right after '{' gives an object with no fields.
		if (charOrig != '}') { // {}
			rewind();
			do {
				final String udtFieldName = readKey();
				expect(':');
				// Each field value carries its key as its name.
				final Value udtFieldValue = readDataElement(udtFieldName);
				value.addField(udtFieldValue);
			} while (accept(','));
			expect('}');
		}
		return value;
	}

	protected void expect(final char expected)
	{
		if (logger.isFinestLoggable()) {
			logger.startLogMessage();
			logger.addLogPair("expecting", "'" + expected + "'");
			logger.log(Level.FINEST, "requires");
		}
		// Whitespace before the expected character is skipped. Any other character throws 9949
		// with the expected and the found character.
		final char charOrig = readNonWhitespaceChar();
		if (charOrig != expected) {
			throwError(9949, Character.toString(expected), Character.toString(charOrig));
		}
	}

	protected void expectLiteral(final String expected)
	{
		if (logger.isFinestLoggable()) {
			logger.startLogMessage();
			logger.addLogPair("expecting", '"' + expected + '"');
			logger.log(Level.FINEST, "requires");
		}
		// The caller has already consumed expected.charAt(0), so expected must not be empty. The
		// rest is read with no whitespace skipping.
		int ct = 0;
		final char[] fuzzyBuffer = new char[expected.length()];
		fuzzyBuffer[ct++] = expected.charAt(0);
		while (ct < expected.length()) {
			final char charOrig = readChar();
			fuzzyBuffer[ct] = charOrig;
			if (charOrig != expected.charAt(ct)) {
				// Reports only the matched prefix: "nil" against "null" reports "n".
				throwError(9949, expected, new String(fuzzyBuffer, 0, ct));
			}
			ct++;
		}
	}

	/**
	 * Consumes the next non-whitespace character if it matches; otherwise rewinds.
	 * @param expected The character to try
	 * @return Whether the character was consumed
	 */
	protected boolean accept(final char expected)
	{
		if (logger.isFinestLoggable()) {
			logger.startLogMessage();
			logger.addLogPair("expecting", "'" + expected + "'");
			logger.log(Level.FINEST, "accepts");
		}
		if (readNonWhitespaceChar() == expected) {
			return true;
		}
		// Only the last character can be undone, so any whitespace skipped before it stays
		// consumed.
		rewind();
		return false;
	}

	/**
	 * The raw character stream we're reading from.
	 */
	protected BufferedReader reader;

	/**
	 * current line
	 */
	protected int line;

	/**
	 * current column
	 */
	protected int column;

	protected int _offset;

	/**
	 * previous line
	 */
	protected int savedLine;

	/**
	 * previous column
	 */
	protected int savedColumn;

	/**
	 * Whether the last character read was escaped.
	 */
	protected boolean escaped;

	protected Map<ErrorFactory, String> internedStrings = new HashMap<>();

	int count = 0;

	private String intern(final StringBuilder val)
	{
		final ErrorFactory strKey = ErrorFactory.of(val);
		// The value's toString() is called only for a key not yet in the map, so repeated keys
		// share one String. Nothing in this class clears the map.
		return internedStrings.computeIfAbsent(strKey, morePlease -> val.toString());
	}

	/**
	 * Buffer for building text
	 */
	protected StringBuilder buffer = new StringBuilder();

	/**
	 * Was the last element read as an int or double
	 */
	protected boolean integral = true;

	/**
	 * Read a number
	 */
	protected String readNumber()
	{
		String value;
		// readNumber, readString and readKey all share this buffer, so a result must be taken
		// before the next read.
		buffer.setLength(0);
		// Reset on every call, so integral describes only the number just read.
		integral = true;
		char lastChar;
		lastChar = readChar();
		// Only '-' is accepted as a sign. A leading '+' fails with 9950.
		if (lastChar == '-') {
			buffer.append(lastChar);
			lastChar = readChar();
		}
		if (!Character.isDigit(lastChar)) {
			throwError(9950, Character.toString(lastChar));
		}
		buffer.append(lastChar);
		// The number ends at the first character that cannot continue it, and that character is
		// put back. Reaching end of stream here throws 9952 instead.
		lastChar = readChar();
		while (Character.isDigit(lastChar)) {
			buffer.append(lastChar);
			lastChar = readChar();
		}
		if (lastChar == '.') {
			integral = false;
			buffer.append(lastChar);
			lastChar = readChar();
			while (Character.isDigit(lastChar)) {
				buffer.append(lastChar);
				lastChar = readChar();
			}
		}
		if (lastChar == 'e' || lastChar == 'E') {
			integral = false;
			buffer.append(lastChar);
			lastChar = readChar();
			if (lastChar == '-' || lastChar == '+') {
				buffer.append(lastChar);
				lastChar = readChar();
			}
			while (Character.isDigit(lastChar)) {
				buffer.append(lastChar);
				lastChar = readChar();
			}
		}
		// Go back one character
		rewind();
		value = buffer.toString();
		return value;
	}

	/**
	 * Read a quoted string
	 *
	 * @return A string value
	 */
	protected String readString()
	{
		expect('"');
		char ch;
		buffer.setLength(0);
		while (true) {
			// read, but don't stop on escaped quotes
			ch = readChar();
			// An escaped quote has escaped set, so it is kept and does not end the string.
			if (escaped || ch != '"') { // not in escape and not a quote
				buffer.append(ch);
			} else
				break;
		}
		return buffer.toString();
	}

	/**
	 * Read a quoted string, like readString, but interned,
	 * which helps for keys
	 * @return A string value
	 */
	protected String readKey()
	{
		expect('"');
		char ch;
		buffer.setLength(0);
		while (true) {
			// read, but don't stop on escaped quotes
			ch = readChar();
			if (escaped || ch != '"') { // not in escape and not a quote
				buffer.append(ch);
			} else
				break;
		}
		// Keys are interned because the same names repeat on every row.
		return intern(buffer);
	}

	/**
	 * Read the next character that is not whitespace.
	 */
	protected char readNonWhitespaceChar()
	{
		while (true) {
			final char ch = readChar();
			if (!Character.isWhitespace(ch)) {
				return ch;
			}
		}
	}

	/**
	 * Read a char from the stream
	 * @return The character, NEVER -1
	 */
	protected char readChar()
	{
		return (char) readChar(true);
	}

	protected int readChar(final boolean eofIsError)
	{
		int lastT;
		try {
			// Remember the position so that rewind() can undo this read.
			savedLine = line;
			savedColumn = column;
			// Enough read-ahead to reset over a six-character unicode escape
			reader.mark(6);
			lastT = reader.read();
			_offset++;
			switch (lastT) {
				// A line feed starts a new line at column 0.
				case 10:
					line++;
					column = 0;

					break;

				// A carriage return does not move the column, so CR LF counts as one line break.
				case 13:

					break;

				default:
					column += 1;

					break;
			}
			// Set for every escape, including ones kept as the literal next character, such as \"
			// or \\.
			escaped = lastT == '\\';
			if (escaped) {
				lastT = reader.read();
				_offset++;
				column = column + 1; // for the \, whatever the case
				switch(lastT){
					// A backslash at end of stream is returned as itself, not as end of stream.
					case -1: lastT = '\\'; break;
					case 'b': lastT = '\b'; break;
					case 'f': lastT = '\f'; break;
					case 'n': lastT = '\n'; break;
					case 'r': lastT = '\r'; break;
					case 't': lastT = '\t'; break;
					case 'u':
						{
							lastT = 0;
							for (int p = 1; p <= 4; p++) {
								final int v = reader.read();
								if (v == -1)
									throwError(9952);
								final int h = DigitCodec.digitValue(v);
								_offset++;
								column++;
								if (h == -1) {
									throwError(9951, Character.toString((char) v));
									break;
								} else {
									lastT = lastT * 16 + h;
								}
							}
						}
						break;
					default:
				}
			}
		} catch (final IOException e) {
			throw ExceptionFactory.ioException(e, "read() from PhoenixJSONReader");
		}
		// The no-argument readChar passes true, so its result is never -1.
		if (-1 == lastT && eofIsError) {
			throwError(9952);
		}
		return lastT;
	}

	/**
	 * Undoes only the most recent readChar, because each read moves the mark.
	 */
	protected void rewind()
	{
		_offset--;
		line = savedLine;
		column = savedColumn;
		try {
			reader.reset();
		} catch (final IOException e) {
			throw ExceptionFactory.ioException(e, "Unable to reset data stream");
		}
	}

	protected void throwError(int code, String ... args)
	{
		Object[] concatArgs = new Object[3 + ((args == null) ? 0 : args.length)];
		concatArgs[0] = line;
		concatArgs[1] = column;
		// The offset reported is that of the last character consumed. The extra args follow line,
		// column and offset.
		concatArgs[2] = _offset - 1;
		if(args != null)
			System.arraycopy(args, 0, concatArgs, 3, args.length);
		throw ExceptionFactory.newException(code, concatArgs);
	}

}
