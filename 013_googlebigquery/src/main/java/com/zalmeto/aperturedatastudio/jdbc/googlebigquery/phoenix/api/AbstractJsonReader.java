/*
 * Parses JSON text from a character stream into a tree of DataElement values built through
 * DataFactory, tracking line, column and offset so errors can say where parsing stopped.
 * readDataElement looks at the first non-whitespace character and hands off to the literal,
 * string, number, list and object readers, which call back into it for nested values. All reading
 * goes through readChar, which marks the stream before each character so pushChar can step back
 * exactly one character; callers use this to peek at a character and then undo the read.
 * setReaderInitialState must supply the reader before any read method runs.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.NameKey;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.data.DataElement;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.data.DataFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.data.DataList;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.data.DataObject;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io.ReaderInput;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.HexUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public abstract class AbstractJsonReader extends ReaderBase {
	public AbstractJsonReader(QueryRequest request, ConnectionConfig cfg, SessionContext sc) {
		super(request, cfg, sc);
		// Because this starts true, readDataElement tries the string fallback before the double
		// and decimal parses.
		this.fallbackToString = true;
	}

	protected BufferedReader reader;
	protected int line;
	protected int column;
	/**
	 * Counts characters consumed from the stream; pushChar decrements it once per step back.
	 */
	protected int _offset;
	/**
	 * savedLine and savedColumn hold the position from before the latest readChar, so pushChar can
	 * restore it.
	 */
	protected int savedLine;
	protected int savedColumn;
	/**
	 * True when the last readChar consumed a backslash escape, which lets the quoted-string
	 * readers tell an escaped quote from a closing one.
	 */
	protected boolean escaped;
	protected boolean fallbackToString;

	protected Map<NameKey, String> nameCache = new HashMap<>();
	int count = 0;

	// Reuses one String instance per distinct name read from the stream
	private String getCachedName(StringBuilder buffer) {
		// The lookup is keyed on the buffer's current contents, and a new String is built only on
		// a miss, so repeated keys share one instance.
		NameKey nk = NameKey.of(buffer);
		return nameCache.computeIfAbsent(nk, k -> {
			return buffer.toString();
		});
	}

	@Override
	public void setReaderInitialState(ReaderInput readerInput) {
		this.reader = readerInput.getBufferedReader();
		readerInitCount++;
	}

	protected DataElement readNamedDataElement() {
		if (logger.isFinestLoggable()) {
			logger.log(Level.FINEST, "readNamedDataElement");
		}
		String name = readQuotedName();
		requires(':');
		return readDataElement(name);
	}

	protected DataElement readDataElement(String name) {
		if (logger.isFinestLoggable()) {
			logger.startLogMessage();
			logger.addLogPair("name", name);
			logger.log(Level.FINEST, "readDataElement");
		}
		DataElement data = null;
		// 'n', 't' and 'f' start literals whose remaining letters requires(String) checks. '"' is
		// pushed back because readQuotedString reads the opening quote itself. Anything else is
		// parsed as a number.
		char next = readFirstNonWhiteSpace();
		if (next == 'n') {
			requires("null");
			return null;
		} else if (next == '"') {
			pushChar();
			String s = readQuotedString();
			return DataFactory.factory.createString(name, s);
		} else if (next == 't') {
			requires("true");
			data = DataFactory.factory.createTrue(name);
			return data;
		} else if (next == 'f') {
			requires("false");
			return DataFactory.factory.createFalse(name);
		} else if (next == '[') {
			return readList(name);
		} else if (next == '{') {
			return readUDT(name);
		} else {
			pushChar();
			String numericString = readNumericString();
			// Example: 42 becomes an int. 3000000000 parses as a long but exceeds
			// Integer.MAX_VALUE (2147483647), so it becomes a long. 99999999999999999999 overflows
			// Long.parseLong, leaves data null and falls through to the string fallback.
			if (isInteger) {
				try {
					long longValue = Long.parseLong(numericString);
					if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
						data = DataFactory.factory.createInteger(name, (int) longValue);
					} else {
						data = DataFactory.factory.createLong(name, longValue);
					}
				} catch (NumberFormatException ex) {
					data = null;
				}
			}
			// With isInteger false, as for "1.5" or "2e3", nothing has been built yet, so the text
			// is kept as a string while fallbackToString is set.
			if (null == data && fallbackToString) {
				data = DataFactory.factory.createString(name, numericString);
			}
			if (null == data) {
				try {
					double doubleValue = Double.parseDouble(numericString);
					data = DataFactory.factory.createDouble(name, doubleValue);
				} catch (NumberFormatException ex) {
					data = null;
				}
			}
			if (null == data) {
				try {
					BigDecimal bigDecimal = new BigDecimal(numericString);
					return DataFactory.factory.createTyped(name, DataType.Decimal, bigDecimal);
				} catch (NumberFormatException ex) {
					// dataParsingError always throws, so this path never returns a null element.
					dataParsingError(9948, numericString);
				}
			}
		}
		return data;
	}

	protected DataList readList(String name) {
		if (logger.isFinestLoggable()) {
			logger.startLogMessage();
			logger.addLogPair("name", name);
			logger.log(Level.FINEST, "readList");
		}
		DataList list = null;
		list = new DataList(name);
		// An immediate ']' gives an empty list. Otherwise the character is pushed back so that
		// readDataElement sees the first element from its start. Elements get the empty name
		// because arrays have no keys.
		if (']' == readFirstNonWhiteSpace()) {
			return list;
		}
		pushChar();
		list.add(readDataElement(""));
		while (accepts(',')) {
			list.add(readDataElement(""));
		}
		requires(']');
		return list;
	}

	protected DataObject readUDT(String name) {
		if (logger.isFinestLoggable()) {
			logger.startLogMessage();
			logger.addLogPair("name", name);
			logger.log(Level.FINEST, "readUDT");
		}
		DataObject obj = null;
		obj = new DataObject(name);
		// After the same empty check for '}', each member is a quoted name, a colon and a value,
		// repeated while a comma follows, and the closing brace must come after the last one.
		if (readFirstNonWhiteSpace() == '}') {
			return obj;
		}
		pushChar();
		do {
			String fieldName = readQuotedName();
			requires(':');
			DataElement dataElement = readDataElement(fieldName);
			obj.put(dataElement);
		} while (accepts(','));
		requires('}');
		return obj;
	}

	protected void requires(char c) {
		if (logger.isFinestLoggable()) {
			logger.startLogMessage();
			logger.addLogPair("expecting", "'" + c + "'");
			logger.log(Level.FINEST, "requires");
		}
		// Whitespace is skipped first, so "  :" satisfies requires(':'). A mismatch raises 9949
		// with the expected and found characters.
		char next = readFirstNonWhiteSpace();
		if (next != c) {
			dataParsingError(9949, Character.toString(c),
					Character.toString(next));
		}
	}

	protected void requires(String s) {
		if (logger.isFinestLoggable()) {
			logger.startLogMessage();
			logger.addLogPair("expecting", '"' + s + '"');
			logger.log(Level.FINEST, "requires");
		}
		// The caller has already consumed the first letter (readDataElement saw 'n', 't' or 'f'),
		// so only the rest is read, with no whitespace skipping. For "nulx", the mismatch at index
		// 3 reports "nul", the text read before the bad character.
		int i = 0;
		char c;
		char[] cc = new char[s.length()];
		cc[i++] = s.charAt(0);
		while (i < s.length()) {
			c = readChar();
			cc[i] = c;
			if (c != s.charAt(i)) {
				dataParsingError(9949, s, new String(cc, 0, i));
			}
			i++;
		}
	}

	protected boolean accepts(char c) {
		if (logger.isFinestLoggable()) {
			logger.startLogMessage();
			logger.addLogPair("expecting", "'" + c + "'");
			logger.log(Level.FINEST, "accepts");
		}
		// Whitespace before a non-matching character stays consumed; only that character is pushed
		// back, because the mark covers just one readChar.
		char next = readFirstNonWhiteSpace();
		if (next == c) {
			return true;
		}
		pushChar();
		return false;
	}

	/**
	 * The buffer is shared by readNumericString, readQuotedString and readQuotedName, and each
	 * clears it first, so every result becomes a String before the next read. isInteger is set by
	 * readNumericString and read by readDataElement.
	 */
	protected StringBuilder buffer = new StringBuilder();
	protected boolean isInteger = true;

	protected String readNumericString() {
		char next;
		String result;
		buffer.setLength(0);
		isInteger = true;
		next = readChar();
		if ('-' == next) {
			buffer.append(next);
			next = readChar();
		}
		// A digit must follow the optional minus sign; for example "-x" raises 9950 naming 'x'.
		if (!Character.isDigit(next)) {
			dataParsingError(9950, Character.toString(next));
		}
		buffer.append(next);
		next = readChar();
		while (Character.isDigit(next)) {
			buffer.append(next);
			next = readChar();
		}
		// Trace for "-12.5e+3,": the sign, the digits 12, the fraction .5 and the exponent e+3 are
		// appended, isInteger becomes false, and the ',' that ended the scan is left for pushChar.
		if (next == '.') {
			isInteger = false;
			buffer.append(next);
			next = readChar();
			while (Character.isDigit(next)) {
				buffer.append(next);
				next = readChar();
			}
		}
		if (next == 'e' || next == 'E') {
			isInteger = false;
			buffer.append(next);
			next = readChar();
			if ('-' == next || '+' == next) {
				buffer.append(next);
				next = readChar();
			}
			while (Character.isDigit(next)) {
				buffer.append(next);
				next = readChar();
			}
		}
		// The character that ended the number belongs to the next token, so it goes back to the
		// stream.
		pushChar();
		result = buffer.toString();
		return result;
	}

	protected String readQuotedString() {
		requires('"');
		buffer.setLength(0);
		while (true) {
			char next = readChar();
			// An escaped quote arrives as '"' with escaped true and is kept; only an unescaped
			// quote ends the string. Escapes are already decoded by readChar.
			if (!escaped && next == '"') {
				break;
			}
			buffer.append(next);
		}
		return buffer.toString();
	}

	protected String readQuotedName() {
		requires('"');
		buffer.setLength(0);
		while (true) {
			char next = readChar();
			if (!escaped && next == '"') {
				break;
			}
			buffer.append(next);
		}
		// The scan is the same as in readQuotedString, but the name goes through the cache.
		return getCachedName(buffer);
	}

	protected char readFirstNonWhiteSpace() {
		char next;
		do {
			next = readChar();
		} while (Character.isWhitespace(next));
		return next;
	}

	protected char readChar() {
		return (char) readChar(true);
	}

	protected int readChar(boolean checkEOF) {
		int c;
		try {
			// The position is saved before reading so that pushChar can undo this whole call,
			// including any escape sequence it consumed.
			savedLine = line;
			savedColumn = column;
			// Mark so that pushChar() can step back over one (possibly escaped) character
			reader.mark(6);
			c = reader.read();
			++_offset;
			// '\r' advances neither line nor column, so CRLF and LF line ends count the same.
			switch (c) {
				case '\r': {
					break;
				}
				case '\n': {
					++line;
					column = 0;
					break;
				}
				default: {
					++column;
					break;
				}
			}
			escaped = (c == '\\');
			if (escaped) {
				c = reader.read();
				++_offset;
				++column;
				switch (c) {
					case 'n': {
						c = '\n';
						break;
					}
					case 'r': {
						c = '\r';
						break;
					}
					case '\\': {
						c = '\\';
						break;
					}
					case '/': {
						c = '/';
						break;
					}
					case 't': {
						c = '\t';
						break;
					}
					case 'b': {
						c = 8;
						break;
					}
					case 'f': {
						c = 12;
						break;
					}
					case '\"': {
						c = '\"';
						break;
					}
					// A backslash at end of input is returned as a literal backslash.
					case -1: {
						c = '\\';
						break;
					}
					case 'u': {
						c = 0;
						for (int i = 1; i <= 4; ++i) {
							int x = reader.read();
							if (x == -1) {
								dataParsingError(9952);
							}
							int digit = HexUtil.digitValue(x);
							++_offset;
							++column;
							if (digit != -1) {
								c = 16 * c + digit;
							} else {
								dataParsingError(9951,
										Character.toString((char) x));
								break;
							}
						}
						break;
					}
				}
			}
		} catch (IOException e) {
			throw ErrorFactory.wrap(e, "read() from PhoenixJSONReader");
		}
		// With checkEOF set, end of input raises 9952, which is why readChar() can cast to char
		// without -1 ever reaching its callers.
		if (-1 == c && checkEOF) {
			dataParsingError(9952);
		}
		return c;
	}

	/**
	 * Only one step back is possible. reset returns to the mark set by the most recent readChar,
	 * and line and column go back to the values saved then.
	 */
	protected void pushChar() {
		--_offset;
		line = savedLine;
		column = savedColumn;
		try {
			reader.reset();
		} catch (IOException e) {
			throw ErrorFactory.wrap(e, "Unable to reset data stream");
		}
	}

	protected void dataParsingError(int errorMessageCode, String... replacementStrings) {
		// The message arguments are line, column and _offset minus one, followed by the caller's
		// strings. The method always throws.
		Object[] newArr = new Object[3 + (replacementStrings == null ? 0 : replacementStrings.length)];
		newArr[0] = line;
		newArr[1] = column;
		newArr[2] = _offset - 1;
		if (replacementStrings != null) {
			System.arraycopy(replacementStrings, 0, newArr, 3, replacementStrings.length);
		}
		throw ErrorFactory.create(errorMessageCode, newArr);
	}
}
