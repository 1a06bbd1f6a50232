package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResultData;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Scans a JSON response one character at a time to read paging fields and find where the results
 * array or object begins, without building a tree. Positions count characters from the start of
 * the stream.
 */
public class JsonPathScanner
{
	/*  For parsing un-framed content */
	protected int line;
	protected int column;
	protected int offset;
	/**
	 * One-character push-back slot; -1 means empty.
	 */
	protected int pushedBack = -1;
	protected BufferedReader reader;
	/**
	 * Position before the latest read(). unread() restores it, and it is recorded as the start of
	 * a bracket just read.
	 */
	protected int prevLine = 0;
	protected int prevColumn = 0;
	protected int prevOffset = 0;

	/**
	 * Bits of flagsMask in scanPage; each marks one configured field as already found.
	 */
	private static final int FLAG_NEXT = 1; 
	private static final int FLAG_PREV = 2;     
	private static final int FLAG_SKIP = 4;     
	private static final int FLAG_LAST = 8;
	private static final int FLAG_TOTAL = 16; 
	private static final int FLAG_RESULTS = 32;
	
	private int arrayLine;       // The line number of the array start
	private int arrayColumn;     // The column number of the array start
	private int arrayOffset;     // The absolute offset in the stream of the array start
	private int objectLine;      // The line number of the object start
	private int objectColumn;    // The column number of the object start
	private int objectOffset;    // The absolute offset in the stream of the object start
	
	/**
	 * Determine if a page of data is returned and the position of the beginning of the returned data.
	 * If a page of data is returned, that returned data can be read as normal.
	 * 
	 * @param response  The reader holding the paging settings
	 */
	
	int[] readPage(PxRestReader response, ResultData output, StringBuilder output2)
			throws IOException 
	{
		// Skip, last and total are read and reset only on the first page; later pages leave them
		// unchanged.
		return scanPage(response, output, output2, response.getCurrentPageNumber() == 1);
	}
	
	/**
	 * Returns {line, column, offset, bracket}. The position is that of the bracket itself, so
	 * output can be read again from there, and bracket is '[' or '{'. A final -1 means no
	 * container was found before the end of the stream. outputask receives the bracket nesting
	 * around the results key.
	 */
	int[] scanPage(PxRestReader reader, ResultData output, StringBuilder outputask, boolean allowResetPaging)
	         throws IOException
	{
		line = 1;
		column = 0;
		offset = 0;
		pushedBack = -1;
		BufferedReader reader2 = new BufferedReader(new InputStreamReader(output, StringUtils.CHARSET));
		this.reader = reader2;
		StringBuilder path = new StringBuilder();
		RestPaging pagingInfo = reader.getPagingInfo();
		int flagsMask = 0;		// Fields that we've already scanned for and found
		boolean scanPath = false;
		String pathToResults = reader.getBasePath();
		String notpath = null;
		// Root mode: no key is matched for results, and the first bracket seen is taken as the
		// results start.
		if (".".equals(pathToResults) || (pathToResults == null && reader.isIdentity()) || (reader.getResultsMode() == 1))
		{
			// Path is root
			pathToResults = null;
			scanPath = true;
		}
		
		arrayLine = -1;
		arrayColumn = -1;
		arrayOffset = -1;
		int bracketArray = -1;
		objectLine = -1;
		objectColumn = -1;
		objectOffset = -1;
		int bracketObject = -1;
		String nextPath = null;
		String skipPath = null;
		String lastPath = null;
		String totalPath = null;
		if (pagingInfo != null)
		{
			String restNextLink = pagingInfo.getNextPageElement();
			if (restNextLink != null)
			{
				if (restNextLink.charAt(0) == '=')
				{
					notpath = null;
				}
				else
				{
					notpath = '/' + StringUtils.replaceDots(restNextLink, '/');
				}
			}
			
			if ((nextPath = pagingInfo.getHasMoreElement()) != null)
			{
				// Convert to a slash separated path and prepend a slash
				nextPath = '/' + StringUtils.replaceDots(nextPath, '/');
			}
			if ((skipPath = pagingInfo.getPageSizeElement()) != null)
			{
				// Convert to a slash separated path and prepend a slash
				skipPath = allowResetPaging ? '/' + StringUtils.replaceDots(skipPath, '/') : null;
			}

			lastPath = allowResetPaging && pagingInfo.getPageNumberParameter() != null ? '/' + StringUtils.replaceDots(pagingInfo.getPageNumberParameter(), '/') : null;
	
			totalPath = allowResetPaging && pagingInfo.getRowOffsetParameter() != null ? '/' + StringUtils.replaceDots(pagingInfo.getRowOffsetParameter(), '/') : null;
	
		}
		
		// Only configured fields count. With nothing configured in root mode, the first bracket
		// ends the scan.
		final int expectedFlags = (nextPath == null ? 0 : FLAG_NEXT)
			+ (notpath == null ? 0 : FLAG_PREV)
			+ (skipPath == null ? 0 : FLAG_SKIP)
			+ (lastPath == null ? 0 : FLAG_LAST)
			+ (totalPath == null ? 0 : FLAG_TOTAL)
			+ (pathToResults == null ? 0 : FLAG_RESULTS);

		// Reset each field that will be looked for, so a field missing from this page does not
		// keep the previous page's value.
		if (nextPath != null)
		{
			reader.setPageAvailable(false);
		}
		if (notpath != null)
		{
			reader.setFilterPath(null);
		}
		if (skipPath != null)
		{
			reader.setSkipCount(0);
		}
		if (lastPath != null)
		{
			reader.setPendingLimit(-1);
		}
		if (totalPath != null)
		{
			reader.setPendingStartRow(-1);
		}
		{
			int token = -1;
			// key holds the slash path of the current object key, e.g. "/data/total" for
			// {"data":{"total":5}}. path holds only the bracket nesting, e.g. "{{" inside data.
			// Configured paths are compared with key in that form.
			for (StringBuilder key = new StringBuilder(); ;)
			{
				int prevType = token;
				token = read();
				switch (token)
				{
					case -1:
						// With no bracket recorded there is nothing to position on.
						if (bracketArray == -1 && bracketObject == -1)
						{
							return new int[]{
									line,
									column,
									offset,
									-1
								};
						}
						// End of stream: stop waiting for the remaining fields
						flagsMask = expectedFlags;
						break;

					case '{':
						path.append('{');
						// The first object and first array are kept; later brackets do not move
						// them.
						if (pathToResults == null && objectLine == -1)
						{
							objectLine = prevLine;
							objectColumn = prevColumn;
							objectOffset = prevOffset;
							bracketObject = token;
						}
						key.append('/');
						break;

					case '}':
						path.setLength(path.length() - 1);
						// Drops the trailing "/name" together with the slash its '{' added.
						key.setLength(lastIndexOfChar(key, '/'));
						break;

					case '[':
						path.append('[');
						if (pathToResults == null && arrayLine == -1)
						{
							arrayLine = prevLine;
							arrayColumn = prevColumn;
							arrayOffset = prevOffset;
							bracketArray = token;
						}
						break;

					case ']':
						path.setLength(path.length() - 1);
						break;

					case ',':
						// E.g. after [{"id":1},{ the key stays "/items" rather than dropping to
						// "/", so keys of the next object are "/items/id" again.
						boolean inArray = ('[' == path.charAt(path.length() - 1));
						if (!inArray || prevType != '}')
						{
							// If the key path is not a single element, but the path is part of an array list
							// and the last element wasn't a nested object return to the
							// current depth, otherwise if a comma occurs the next value added to
							// the key path will have the same name, but will be the same depth as the
							// value preceeding the comma.
							key.setLength(lastIndexOfChar(key, '/') + 1);
						}
						break;

					// Escaped characters stay as backslash plus character, so configured paths
					// must use that form to match. length counts every character read, including
					// the closing quote.
					case '"':
						int length = 0;
						for (;;)
						{
							token = read();
							length++;
							if (token == '\\')
							{
								int escapedChar = read();
								length++;
								key.append('\\');
								if (escapedChar != -1)
								{
									key.append((char)escapedChar);
								}
								continue;
							}
							if (token == '\"' || token == -1)
							{
								break;
							}
							key.append((char)token);
						}

						// isColonNext leaves the next non-blank character pushed back for the
						// value readers.
						if (!isColonNext())
						{
							// If the string is not an object key, don't include it in the key path
							key.setLength(key.length() + 1 - length);
							break;
						}

						if (((flagsMask & FLAG_NEXT) == 0) && matchesPath(nextPath, key))
						{
							reader.setPageAvailable(readBooleanValue());
							flagsMask |= FLAG_NEXT;
							break;
						}

						if (((flagsMask & FLAG_PREV) == 0) && matchesPath(notpath, key))
						{
							reader.setFilterPath(readStringValue());
							// A next link inside an array does not end the search, so the last one
							// seen wins. One outside any array is final.
							if (path.indexOf("[") == -1)
							{
								flagsMask |= FLAG_PREV;
							}
							break;
						}

						if (allowResetPaging && ((flagsMask & FLAG_SKIP) == 0) && matchesPath(skipPath, key))
						{
							reader.setSkipCount(readIntValue());
							flagsMask |= FLAG_SKIP;
							// readIntValue consumes the character after the digits, usually the
							// comma, so the key is reset here instead of in the ',' case.
							key.setLength(lastIndexOfChar(key, '/') + 1);
							break;
						}

						if (allowResetPaging && ((flagsMask & FLAG_LAST) == 0) && matchesPath(lastPath, key))
						{
							reader.setPendingLimit(readIntValue());
							flagsMask |= FLAG_LAST;
							key.setLength(lastIndexOfChar(key, '/') + 1);
							break;
						}

						if (allowResetPaging && ((flagsMask & FLAG_TOTAL) == 0) && matchesPath(totalPath, key))
						{
							reader.setPendingStartRow(readIntValue());
							flagsMask |= FLAG_TOTAL;
							key.setLength(lastIndexOfChar(key, '/') + 1);
							break;
						}

						if (((flagsMask & FLAG_RESULTS) == 0) && matchesPath(pathToResults, key))
						{
							flagsMask |= FLAG_RESULTS;
							bracketArray = -1;
							bracketObject = -1;
				
							// E.g. "{{" for {"data":{"items":[...]}} when the results key is
							// items.
							outputask.append(path);

				
							// The first bracket after the key becomes the results start.
							for (; bracketArray == -1 && bracketObject == -1;)
							{
								token = read();
								switch (token)
								{
									case '{':
										path.append('{');
										objectLine = prevLine;
										objectColumn = prevColumn;
										objectOffset = prevOffset;
										bracketObject = token;
										break;
				
									case '}':
										break;
				
									case '[':
										path.append('[');
										arrayLine = prevLine;
										arrayColumn = prevColumn;
										arrayOffset = prevOffset;
										bracketArray = token;
										break;
				
									case -1:
										return new int[]{
												line,
												column,
												offset,
												-1
											};
								}
							}
						}
						break;
				}

				// Checked after every token. Once every configured field is found and a start is
				// recorded, reading stops.
				if (flagsMask == expectedFlags)
				{
					// In root mode both brackets can be recorded. The object wins only when it
					// opened before the array, that is, when the root is an object.
					if (scanPath && bracketArray != -1 && bracketObject != -1 && objectOffset < arrayOffset)
					{
						return emitObjectStart(output);
					}
					else
					{
						if (bracketArray != -1)
						{
							return emitArrayStart(output);
						}
						else if (bracketObject != -1)
						{
							return emitObjectStart(output);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Resumes scanning on the caller's reader from a known position. key starts as path and the
	 * nesting starts as pathSnippet, and the scan runs until pathToResults0 matches. Returns the
	 * position just after the next bracket plus that bracket, or -1 at end of stream. pathSnippet
	 * is replaced by the nesting at the match.
	 */
	public int[] seekPath(String path, StringBuilder pathSnippet, String pathToResults0, int line, int column, int offset, BufferedReader reader) 
			throws IOException
	{
		if (pathToResults0 == null)
		{
			// This requires the path to results to be specified.
			throw new IllegalArgumentException("pathToResults cannot be null. This method only applies to response that has results multiple levels deep.");
		}
		
		StringBuilder pathBuilder = new StringBuilder(pathSnippet);
		int bracketArray = -1;
		int bracketObject = -1;
		this.line = line;
		this.column = column;
		this.offset = offset;
		pushedBack = -1;
		this.reader = reader;
		{
			int token = -1;
			StringBuilder key = new StringBuilder(path);
			for (;;)
			{
				int prevType = token;
				token = read();
				switch (token)
				{
					case -1:
						return new int[]{
								this.line,
								this.column,
								this.offset,
								-1
							};

					case '{':
						pathBuilder.append('{');
						if (pathToResults0 == null && objectLine == -1)
						{
							objectLine = prevLine;
							objectColumn = prevColumn;
							objectOffset = prevOffset;
							bracketObject = token;
						}
						key.append('/');
						break;

					case '}':
						assert pathBuilder.charAt(pathBuilder.length() - 1) == '{';
						pathBuilder.setLength(pathBuilder.length() - 1);
						key.setLength(lastIndexOfChar(key, '/'));
						break;

					case '[':
						pathBuilder.append('[');
						if (pathToResults0 == null && arrayLine == -1)
						{
							arrayLine = prevLine;
							arrayColumn = prevColumn;
							arrayOffset = prevOffset;
							bracketArray = token;
						}
						break;

					case ']':
						assert pathBuilder.charAt(pathBuilder.length() - 1) == '[';
						pathBuilder.setLength(pathBuilder.length() - 1);
						break;

					case ',':
						boolean inArray = ('[' == pathBuilder.charAt(pathBuilder.length() - 1));
						if (!inArray || prevType != '}')
						{
							// If the key path is not a single element, but the path is part of an array list
							// and the last element wasn't a nested object return to the
							// current depth, otherwise if a comma occurs the next value added to
							// the key path will have the same name, but will be the same depth as the
							// value preceeding the comma.
							key.setLength(lastIndexOfChar(key, '/') + 1);
						}
						break;

					case '"':
						int length = 0;
						for (;;)
						{
							token = read();
							length++;
							if (token == '\\')
							{
								int escapedChar = read();
								length++;
								key.append('\\');
								if (escapedChar != -1)
								{
									key.append((char)escapedChar);
								}
								continue;
							}
							if (token == '\"' || token == -1)
							{
								break;
							}
							key.append((char)token);
						}

						if (!isColonNext())
						{
							// If the string is not an object key, don't include it in the key path
							key.setLength(key.length() + 1 - length);
							break;
						}

						if (matchesPath(pathToResults0, key))
						{
							bracketArray = -1;
							bracketObject = -1;
							pathSnippet.setLength(0);
							pathSnippet.append(pathBuilder);
							for (; bracketArray == -1 && bracketObject == -1;)
							{
								token = read();
								switch (token)
								{
									case '{':
										pathBuilder.append('{');
										objectLine = prevLine;
										objectColumn = prevColumn;
										objectOffset = prevOffset;
										bracketObject = token;
										break;
				
									case '}':
										break;
				
									case '[':
										pathBuilder.append('[');
										arrayLine = prevLine;
										arrayColumn = prevColumn;
										arrayOffset = prevOffset;
										bracketArray = token;
										break;
				
									case -1:
										return new int[]{
												this.line,
												this.column,
												this.offset,
												-1
											};
								}
							}
							return new int[]{
									this.line,
									this.column,
									this.offset,
									token
								};
						}
						break;
				}
			}
		}
	}

	/*
	*	Return the line, column, offset, and array start to position the stream to return the same JSON.
	*/
	private int[] emitArrayStart(ResultData output)
	         throws IOException
	{
		// arrayOffset counts characters, so the byte stream is rewound and advanced by decoding
		// character widths.
		skipValues(output, arrayOffset);
		// 91 is '[' and 123 is '{', the same values recorded as bracket tokens.
		return new int[]{
				arrayLine,
				arrayColumn,
				arrayOffset,
				91
			};
	}

	/*
	*	Return the line, column, offset, and object start to position the stream to return the same JSON.
	*/
	private int[] emitObjectStart(ResultData output)
	         throws IOException
	{
		skipValues(output, objectOffset);
		return new int[]{
				objectLine,
				objectColumn,
				objectOffset,
				123
			};
	}
	
	/*
	* Rewind the stream and skip the given number of encoded characters.
	*/
	public static void skipValues(ResultData output, int valuesToSkip) 
	         throws IOException
	{
		output.rewind();
		// Widths follow UTF-8 lead bytes: 0xxxxxxx takes 1 byte, 110xxxxx takes 2, 1110xxxx takes
		// 3 and 11110xxx takes 4. E.g. skipping 2 characters of "aé{" reads 0x61, then 0xC3 and
		// its following byte, leaving '{' next.
		while (valuesToSkip-- > 0)
		{
			int value = output.read();
			if ((value & 0x80) != 0)
			{
				// A lead byte with the high bit set is followed by at least one more byte.
				output.read();
				if ((value & 0x20) != 0)
				{
					// Bit 0x20 in the lead byte means a second additional byte.
					output.read();
					if ((value & 0x10) != 0)
					{
						// Bit 0x10 in the lead byte means a third additional byte.
						output.read();
						// Four bytes decode to two UTF-16 characters of the offset.
						valuesToSkip--;
					}
				}
			}
		}
	}

	/*
	* Check if the current JSON path is equal to the specified expected JSON path.
	*/
	private boolean matchesPath(String pathToResults, StringBuilder key)
	{
		int length = key.length();
		// A null expected path never matches, so unconfigured fields are never read.
		if ((pathToResults == null) || (pathToResults.length() != length))
		{
			return false;
		}

		for (int i = 0; i < length; i++)
		{
			if (pathToResults.charAt(i) != key.charAt(i))
			{
				return false;
			}
		}
		return true;
	}

	private int lastIndexOfChar(StringBuilder sb, char ch)
	{
		for (int i = sb.length() - 1; i >= 0; i--)
		{
			if (sb.charAt(i) == ch)
			{
				return i;
			}
		}
		// Returns 0 rather than -1 when absent, so setLength never gets a negative length.
		return 0;
	}

	private String readStringValue() 
			throws IOException
	{
		int token;
		// isColonNext pushed the colon back, so the first read normally returns it.
		for (token = read(); (token != ':') && (token != -1);)
		{
			token = read();
		}

		for (token = read(); (token == ' ') || (token == '\t') || (token == '\r') || (token == '\n');)
		{
			token = read();
		}
		StringBuilder string = new StringBuilder();

		// Quoted text is taken up to the next quote without unescaping, and the closing quote is
		// consumed.
		if (token == '\"')
		{
			for (token = read(); (token != '\"') && (token != -1);)
			{
				string.append((char)token);
				token = read();
			}
		}
		else if (token == 'n') // null
		{
			if ((read() == 'u') && (read() == 'l') && (read() == 'l'))
			{
				return null;
			}
			throw ApiException.create(9812);
		}
		else
		{
			// Unquoted text is read from digits and the listed characters. The first other
			// character is pushed back for the main loop.
			while (((token >= '0') && (token <= '9')) || ("+-.Eaefrst".indexOf(token) > -1))
			{
				string.append((char)token);
				token = read();
			}
			if (token != -1)
			{
				unread(token);
			}
		}
		return string.toString();
	}

	/**
	 * Reads the first run of digits after the colon and consumes the character that ends it,
	 * unless that character is a bracket.
	 */
	private int readIntValue() 
	         throws IOException
	{
		int token;
		for (token = read(); (token != ':') && (token != -1);)
		{
			token = read();
		}
		while ((token < '0') || (token > '9'))
		{
			if (token == -1 || ",{}[]".indexOf(token) > -1)
			{
				break;
			}
			token = read();
		}

		int value = 0;
		while ((token >= '0') && (token <= '9'))
		{
			// Subtracting 48 maps '0'..'9' to 0..9, e.g. "125" gives ((1*10)+2)*10+5 = 125.
			value = value * 10 + token - 48;
			token = read();
		}
		if ("{}[]".indexOf(token) > -1)
		{
			unread(token);
		}
		return value;
	}

	/**
	 * null reads as false. A literal that is not exactly true, false or null raises an
	 * ApiException. The character after the literal is left unread.
	 */
	private boolean readBooleanValue() 
	         throws IOException
	{
		int token;
		for (token = read(); (token != ':') && (token != -1);)
		{
			token = read();
		}
		while ((token != 't') && (token != 'f') && (token != 'n'))
		{
			if (token == -1)
			{
				break;
			}
			token = read();
		}
		switch (token)
		{
			case 'f':
				if ((read() != 'a') || (read() != 'l') || (read() != 's') || (read() != 'e'))
				{
					throw ApiException.create(9812);
				}
				return false;
			case 'n':
				if ((read() != 'u') || (read() != 'l') || (read() != 'l'))
				{
					throw ApiException.create(9812);
				}
				return false;
			case 't':
				if ((read() != 'r') || (read() != 'u') || (read() != 'e'))
				{
					throw ApiException.create(9812);
				}
				return true;
		}
		throw ApiException.create(9812); 
	}
	/**
	 * Only one character can be pushed back between reads. Unreading end of stream does nothing.
	 */
	protected void unread(int token) 
	         throws IOException
	{
		if (token == -1)
		{
			return;
		}
		if (pushedBack != -1)
		{
			throw new IOException("Overflowed unread buffer");
		}
		line = prevLine;
		column = prevColumn;
		offset = prevOffset;
		pushedBack = token;
	}

	/**
	 * offset counts every character, including '\r' and end of stream. '\r' does not move the
	 * column, and '\n' starts a new line at column 0.
	 */
	protected int read() 
	         throws IOException
	{
		prevLine = line;
		prevColumn = column;
		prevOffset = offset;
		int ch;
		if (pushedBack != -1)
		{
			ch = pushedBack;
			pushedBack = -1;
		}
		else
		{
			ch = reader.read();
		}
		offset++;
		switch (ch)
		{
			case -1:
			case '\r':
				break;
			case '\n':
				line++;
				column = 0;
				break;
			default:
				column++;
		}
		return ch;
	}

	private boolean isColonNext() 
	         throws IOException
	{
		boolean found = false;
		// Returns false at end of stream. Otherwise the first non-whitespace character is pushed
		// back, colon or not.
		for (int token = read(); token != -1;)
		{
			if (!Character.isWhitespace(token))
			{
				found = token == ':';
				unread(token);
				break;
			}
			token = read();
		}

		return found;
	}

}
