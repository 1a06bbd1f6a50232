/*
 * Splits a semicolon-separated key=value connection string into lowercased keys and quote-stripped
 * values, using a character-driven state machine. The constructor narrows the scanned range when
 * the whole string is wrapped in parentheses. parseNext then scans one pair from a given offset,
 * leaves the result for getKey and getValue, and reports how many characters it consumed. The
 * static parse method loops parseNext over the range to build a Properties object, recursing into
 * a nested cloudconnectionstring value, and format writes Properties back out as key=value; pairs.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.StringEscapeUtils;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.StringUtils;

import java.util.Enumeration;
import java.util.Properties;

public class ConnectionStringParser {

	private final String connectionString;
	/**
	 * Half-open scan range [start, end); start stays 0 and end stays the string length unless the
	 * constructor finds wrapping parentheses.
	 */
	private int start;
	private int end;

	private final StringBuilder valueBuffer;
	/**
	 * When true, a value opening with '(' runs verbatim up to the first ')', so it may hold ';'
	 * and '='; the one-argument constructor, and so parse, pass false.
	 */
	private final boolean allowParentheses;

	public ConnectionStringParser(String connectionString)
	{
		this(connectionString, false);
	}

	public ConnectionStringParser(String connectionString, boolean allowParentheses)
	{
		this.connectionString = connectionString;
		end = connectionString.length();
		int i;

		this.valueBuffer = new StringBuilder();
		
		this.allowParentheses = allowParentheses;

		// These locals shadow the fields, so the fields change only when both an opening '(' and a
		// closing ')' are found. Example: "  (a=1)  " finds '(' at 2 and ')' at 6, giving start 3
		// and end 6, so only "a=1" is scanned.
		int start = -1;
		int end = -1;

		/*
		 * if connection string starts with '(' and ends with
		 * ')', then the leading '(' and trailing ')' should be
		 * completely ignored.
		 */

		for (i = 0; i < this.end; ++i) {
			char c = this.connectionString.charAt(i);
			if (c == '(') {
				start = i;
				break;
			} else {
				if (!isSpace(c)) break;
			}
		}

		if (start != -1)
		{
			// Searches backwards only down to just past the '(', skipping trailing spaces; if the
			// last non-space character is not ')', nothing is narrowed and the '(' becomes part of
			// the first key.
			for (i = this.end - 1; i > start; --i)
			{
				char c = this.connectionString.charAt(i);
				if (c == ')') {
					end = i;
					break;
				} else {
					if (!isSpace(c)) break;
				}
			}

			if (end != -1) {
				this.start = start + 1;
				this.end = end;
			}
		}
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	/**
	 * One shared instance per state; each inner class reads and writes the parser's fields, so key
	 * and value always belong to the most recent parseNext call.
	 */
	private final State startState = new StartState();
	private final State keyState = new KeyState();
	private final State beforeValueState = new BeforeValueState();
	private final State unquotedValueState = new UnquotedValueState();
	private final State quotedValueState = new QuotedValueState();
	private final State quotedValueEndState = new QuotedValueEndState();
	private final State doubleQuotedValueState = new DoubleQuotedValueState();
	private final State doubleQuotedValueEndState = new DoubleQuotedValueEndState();
	private final State parenValueState = new ParenValueState();
	private final State parenEndState = new ParenEndState();
	private final State afterValueState = new AfterValueState();
	private final State ignoreState = new IgnoreState();

	private State state;

	private String key;
	private int keyStart;

	/**
	 * Absolute index of the character being processed; it is also the offset reported in each
	 * ConnectionStringParseException.
	 */
	private int position;

	abstract class State {
		abstract void process(char c) throws ConnectionStringParseException;

		/**
		 * Called when the scan reaches end; states where running out of input is legal move to
		 * ignoreState, which stops parseNext's loop, while an unterminated key, quote or
		 * parenthesis overrides this to throw.
		 */
		void finish() throws ConnectionStringParseException
		{
			state = ignoreState;
		}
	}

	class StartState extends State {

		void process(char c) throws ConnectionStringParseException
		{
			// Leading spaces and empty ';' segments are skipped; a '=' before any key is an error.
			if (c == ';' || isSpace(c)) {
				/* Ignore. */
			} else if (c == '=') {
				throw new ConnectionStringParseException(position);
			} else {
				keyStart = position;
				state = keyState;
			}
		}
	}

	class KeyState extends State {

		void process(char c)
		{
			// Every character before '=' belongs to the key, including spaces and ';', so "a;b=1"
			// yields key "a;b".
			if (c == '=') {
				captureKey();
				state = beforeValueState;
			}
		}

		void finish() throws ConnectionStringParseException
		{
			throw new ConnectionStringParseException(position);
		}

		private void captureKey()
		{
			// The key starts at a non-space character, so trimming cannot run past keyStart.
			// Example: for "a =1", keyStart 0 and '=' at 2 give length 2, trimmed to 1, so the key
			// is "a".
			int keyLength = position - keyStart;

			/* Trim trailing spaces. */
			while (isSpace(connectionString.charAt(keyStart + (keyLength - 1)))) --keyLength;

			key = connectionString.substring(keyStart, keyStart + keyLength).toLowerCase();
		}
	}

	class BeforeValueState extends State {

		void process(char c) throws ConnectionStringParseException
		{
			if (isSpace(c)) {
				/* Ignore. */
			} else if (c == '\'') {
				state = quotedValueState;
			} else if (c == '"') {
				state = doubleQuotedValueState;
			} else if (c == '=') {
				throw new ConnectionStringParseException(position);
			} else if (c == ';') {
				// An empty value such as "a=;" ends the pair with the key set and an empty value,
				// which parse then drops.
				state = ignoreState;
			} else if (allowParentheses && c == '(') {
				state = parenValueState;
			} else {
				appendValueChar(c);
				state = unquotedValueState;
			}
		}
	}

	class UnquotedValueState extends State {

		void process(char c)
		{
			if (c == ';') {
				trimTrailingSpaces();
				state = ignoreState;
			} else {
				appendValueChar(c);
			}
		}

		void finish()
		{
			trimTrailingSpaces();
			state = ignoreState;
		}

		private void trimTrailingSpaces()
		{
			// Leading spaces never reach the buffer because BeforeValueState skips them, so with
			// this trim the unquoted value loses outer spaces while inner spaces stay.
			while (valueBuffer.length() > 0 && isSpace(valueBuffer.charAt(valueBuffer.length() - 1))) {
				valueBuffer.setLength(valueBuffer.length() - 1);
			}
		}
	}

	class QuotedValueState extends State {

		void process(char c)
		{
			if (c == '\'') {
				state = quotedValueEndState;
			} else {
				appendValueChar(c);
			}
		}

		void finish() throws ConnectionStringParseException
		{
			throw new ConnectionStringParseException(position);
		}
	}

	class QuotedValueEndState extends State {

		void process(char c) throws ConnectionStringParseException
		{
			// A doubled quote stands for one literal quote and reopens the quoted value; for
			// 'x''y' the buffer ends as x'y.
			if (c == '\'') {
				appendValueChar(c);
				state = quotedValueState;
			} else if (c == ';') {
				state = ignoreState;
			} else if (isSpace(c)) {
				// After the closing quote only spaces and then ';' or the end of input may follow;
				// any other character is an error.
				state = afterValueState;
			} else {
				throw new ConnectionStringParseException(position);
			}
		}
	}

	class DoubleQuotedValueState extends State {

		void process(char c)
		{
			if (c == '"') {
				state = doubleQuotedValueEndState;
			} else {
				appendValueChar(c);
			}
		}

		void finish() throws ConnectionStringParseException
		{
			throw new ConnectionStringParseException(position);
		}
	}

	class DoubleQuotedValueEndState extends State {

		void process(char c) throws ConnectionStringParseException
		{
			if (c == '"') {
				appendValueChar(c);
				state = doubleQuotedValueState;
			} else if (c == ';') {
				state = ignoreState;
			} else if (isSpace(c)) {
				state = afterValueState;
			} else {
				throw new ConnectionStringParseException(position);
			}
		}
	}

	class ParenValueState extends State {

		void process(char c)
		{
			// The first ')' closes the value, so parentheses do not nest.
			if (c == ')') {
				state = parenEndState;
			} else {
				appendValueChar(c);
			}
		}

		void finish() throws ConnectionStringParseException
		{
			throw new ConnectionStringParseException(position);
		}
	}

	class ParenEndState extends State {

		void process(char c) throws ConnectionStringParseException
		{
			if (c == ';') {
				state = ignoreState;
			} else if (isSpace(c)) {
				state = afterValueState;
			} else {
				throw new ConnectionStringParseException(position);
			}
		}
	}

	class AfterValueState extends State {

		void process(char c) throws ConnectionStringParseException
		{
			if (c == ';') {
				state = ignoreState;
			} else if (isSpace(c)) {
				state = afterValueState;
			} else {
				throw new ConnectionStringParseException(position);
			}
		}
	}

	class IgnoreState extends State {

		void process(char c)
		{
			/* Ignore. */
		}
	}

	public int parseNext(int start) throws ConnectionStringParseException
	{
		// Reset on each call, so a stretch holding only spaces or ';' leaves the key empty.
		key = "";
		valueBuffer.setLength(0);
		position = start;

		state = startState;
		do {
			// At end the position is not advanced, so finish must switch to ignoreState or throw,
			// otherwise the loop would call it again.
			if (position == end) {
				state.finish();
			} else {
				state.process(connectionString.charAt(position));
				position++;
			}
		} while (state != ignoreState);

		// Count of characters consumed, including the terminating ';'; for "a = 'x''y' ; b=1" from
		// 0 it returns 12, so the next call starts at the space before b.
		return position - start;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return ValueBuffers.toValueString(valueBuffer);
	}

	static boolean isSpace(char c)
	{
		// Only the ASCII space counts; tabs and line breaks are treated as ordinary characters.
		switch (c) {
		case ' ':
			return true;
		default:
			return false;
		}
	}

	private void appendValueChar(char c)
	{
		valueBuffer.append(c);
	}
	
	/**
	 * Parse a {@code Properties} object from that connection string.
	 * A nested "cloudconnectionstring" supplies "createmap" when the outer string yields none.
	 */
	public static Properties
	parse(String connectionString)
	throws ConnectionStringParseException
	{
		Properties returning = new Properties();
		
		ConnectionStringParser parser = new ConnectionStringParser(connectionString);
		String createMap = null;
		for(
			int start = parser.getStart(), end = parser.getEnd(), length;
			start < end; 
			start += length) 
		{
			// Each call consumes at least one character because start is below end, so the loop
			// always advances.
			length = parser.parseNext(start);
			String key = parser.getKey();
			// Pairs with no key or an empty value are skipped; a repeated key keeps its last
			// value.
			if (key.length() != 0)
			{
				String value = parser.getValue();
				if (value.length() != 0)
				{
					// The nested string is parsed recursively with the same rules and its
					// createmap is kept aside; the nested string itself is still stored under its
					// own key.
					if (key.equals("cloudconnectionstring")) createMap = CreateMapSupport.getCreateMap(parse(value));
					returning.setProperty(key, value);
				}
			}
		}

		// The nested createmap is added only when the outer result yields none, so an outer
		// setting wins.
		if (!StringUtils.isEmpty(createMap) && StringUtils.isEmpty(CreateMapSupport.getCreateMap(returning)))
		{
			returning.put("createmap", createMap);
		}
		
		return returning;
	}
	
	/**
	 * Convert {@code Properties} back into a connection string.
	 * The returned connection string will be just key=value;key=value; pairs.	
	 */
	public static String
	format(Properties properties)
	{
		StringBuilder returning = new StringBuilder();
		// propertyNames also lists keys from the defaults chain, and the order comes from the
		// underlying hash table rather than insertion.
		Enumeration<?> enumeration = properties.propertyNames();
		while (enumeration.hasMoreElements())
		{
			String key = (String)enumeration.nextElement();
			String value = properties.getProperty(key);
			// Null or empty keys and values are left out, matching parse, which drops empty
			// values.
			if (key != null && 
				key.length() > 0 && 
				value != null &&
				value.length() != 0)
			{
				returning.append(key);
				returning.append('=');
				returning.append(StringEscapeUtils.quote(value, '"'));
				returning.append(';');
			}
		}
	
		return returning.toString();
	};
}
