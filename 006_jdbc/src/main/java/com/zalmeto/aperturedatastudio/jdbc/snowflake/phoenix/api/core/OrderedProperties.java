/*
 * Parses properties-format text into an insertion-ordered String map, then blocks later changes.
 * The constructor opens the InputSource and decodes it with StringUtils.DEFAULT_CHARSET. It then
 * runs load, which takes logical lines from the nested LineReader, splits each into key and value,
 * runs both through unescape and stores them with put. The loading flag is true throughout
 * construction, so the overridden put, putAll, remove, clear and removeEldestEntry work only then
 * and throw a RuntimeException afterwards. get, getBoolean and getInteger read stored values and
 * fall back to a default.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanStrings;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ConverterException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.InputSource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A variant of {@link java.util.Properties} which loads input into a LinkedHashMap
 * instead of a {@link java.util.Hashtable}.
 */
public final class OrderedProperties extends LinkedHashMap<String, String>  {
	private static final long serialVersionUID = -7961726062232266818L;

	public OrderedProperties(InputSource source) throws ConverterException, IOException, PrivilegedActionException {
		// Must be set before load, because load stores every entry through the overridden put,
		// which throws unless loading is true.
		loading = true;
		
		try(InputStreamReader reader = new InputStreamReader(source.openStream(), StringUtils.DEFAULT_CHARSET)) {
			load(reader);
		}
		
		loading = false;
	}
	
	/**
	 * Uses containsKey rather than a null check, so a present key returns its value even when that
	 * value is an empty string.
	 */
	public String get(String key, String defaultValue)  {
		if(containsKey(key))  {
			return get(key);
		}
		else  {
			return defaultValue;
		}
	}
	
	public Boolean getBoolean(String key, Boolean defaultValue) {
		String value = get(key);
		// Only a missing key yields defaultValue; any stored value, including an empty one, is
		// passed to BooleanStrings.toBoolean.
		return (value == null) ? defaultValue : BooleanStrings.toBoolean(value);
	}
	
	public Integer getInteger(String key, Integer defaultValue) {
		String value = get(key);
		try {
			// For example, "42" gives 42, while "4x" or "" raises NumberFormatException and falls
			// through to defaultValue.
			return (value == null) ? defaultValue : Integer.parseInt(value);
		}
		catch(NumberFormatException error) {
			// Swallow and return default
		}
		
		return defaultValue;
	}
	
	/**
	 * Scratch array that unescape reuses across calls. It is replaced by one twice the requested
	 * length whenever it is too short.
	 */
	private char[] unescapeBuffer = null;
	
    /**
     * The key ends at the first unescaped '=', ':' or whitespace; the whitespace after it and at
     * most one separator are skipped. For example, "name : value" gives key "name" and value
     * "value", and "k=" gives an empty value. A repeated key replaces the earlier value but keeps
     * its first position in the LinkedHashMap order.
     */
    public synchronized void load(Reader reader) throws IOException {
		LineReader lr = new LineReader(reader);

			int limit;

			while ((limit = lr.readLine()) >= 0) {
			// the line buffer may have been replaced by a larger one while reading
			char[] lineBuf = lr.buffer();
			int keyLen = 0;
			int valueStart = limit;
			boolean hasSep = false;

				// Flips on each backslash, so a separator after an odd run of backslashes stays in
				// the key; "a\=b" is read as the single key "a=b" with an empty value.
				boolean precedingBackslash = false;
				while (keyLen < limit) {
				char c = lineBuf[keyLen];
					//need check if escaped.
					if ((c == '=' ||  c == ':') && !precedingBackslash) {
					valueStart = keyLen + 1;
					hasSep = true;
					break;
					} else if ((c == ' ' || c == '\t' ||  c == '\f') && !precedingBackslash) {
					valueStart = keyLen + 1;
					break;
					}
					if (c == '\\') {
						precedingBackslash = !precedingBackslash;
					} else {
						precedingBackslash = false;
					}
				keyLen++;
				}
				while (valueStart < limit) {
				char c = lineBuf[valueStart];
				if (c != ' ' && c != '\t' && c != '\f') {
					// Only one separator is consumed, so "k==v" gives key "k" and value "=v".
					if (!hasSep && (c == '=' ||  c == ':')) {
						hasSep = true;
					} else {
					break;
					}
				}
				valueStart++;
			}
				try {
					put(unescape(lineBuf, 0, keyLen), unescape(lineBuf, valueStart, limit - valueStart));
				} catch(IllegalArgumentException e)  {
					throw new IOException(e);
				}
			}
		}
	
	/**
	 * Reads raw characters in 8192-char blocks and builds logical lines in lineBuffer. It drops
	 * blank lines, comment lines and leading whitespace, and joins lines that end in an odd
	 * backslash. readLine returns the line length, with the text in buffer(), or -1 once input is
	 * exhausted.
	 */
	private static class LineReader {
	    LineReader(Reader reader) {
	    	this.reader = reader;
		}
		
		char[] readBuffer = new char[8192];
		char[] lineBuffer = new char[1024];
		/**
		 * readPos indexes the next unread char in readBuffer; readLength is how many chars the
		 * last read placed there.
		 */
		int readLength = 0;
		int readPos = 0;
		Reader reader;

		char[] buffer() {
			return lineBuffer;
		}

		/**
		 * Reads the next line of text from the input stream.  It is terminated by a
		 * '\n' \r  or "\r\n" sequence.  The resulting string does not include
		 * the terminating characters.
		 * @return if EOF, return -1, otherwise return the line content's length
		 */
		int readLine() throws IOException {
		int len = 0;
	        boolean skipWhiteSpace = true;
	        boolean isCommentLine = false;
	        boolean isNewLine = true;
	        boolean appendedLineBegin = false;
	        boolean precedingBackslash = false;
	        // Set when a continued line ends in '\r', so that the '\n' of a "\r\n" pair is not
	        // taken as a second line break.
	        boolean skipLF = false;

		while (true) {
				if (readPos >= readLength) {
					readLength = reader.read(readBuffer);
					readPos = 0;
					// At end of input a pending non-comment line is still returned, minus any
					// trailing continuation backslash; otherwise -1 ends the loop in load.
					if (readLength <= 0) {
					if (len != 0 && !isCommentLine) {
						if (precedingBackslash) {
							len--;
						}
						return len;
					}
					return -1;
					}
				}
			char c = readBuffer[readPos++];
	            if (skipLF) {
	                skipLF = false;
	                if (c == '\n') {
	                    continue;
	                }
	            }
	            if (skipWhiteSpace) {
	                if (c == ' ' || c == '\t' || c == '\f') {
	                    continue;
	                }
	                // Line breaks are skipped only before a logical line starts; right after a
	                // continuation they fall through and end the joined line.
	                if (!appendedLineBegin && (c == '\r' || c == '\n')) {
	                    continue;
	                }
	                skipWhiteSpace = false;
	                appendedLineBegin = false;
	            }
	            if (isNewLine) {
	                isNewLine = false;
	                // The '#' or '!' must be the first non-blank char. The comment text is still
	                // buffered but is discarded at the line break, and a trailing backslash there
	                // does not continue the comment.
	                if (c == '#' || c == '!') {
	                    isCommentLine = true;
	                    continue;
	                }
	            }

	            if (c != '\n' && c != '\r') {
				lineBuffer[len++] = c;
				// The buffer is grown as soon as it fills, so the next write always has room: 1024
				// becomes 2048, and a doubled length that overflows to negative is capped at
				// Integer.MAX_VALUE.
				if (len == lineBuffer.length) {
					int newLength = lineBuffer.length * 2;
					if (newLength < 0) {
						newLength = Integer.MAX_VALUE;
					}
					char[] buf = new char[newLength];
					System.arraycopy(lineBuffer, 0, buf, 0, lineBuffer.length);
					lineBuffer = buf;
				}
	                //flip the preceding backslash flag
					if (c == '\\') {
						precedingBackslash = !precedingBackslash;
				} else {
						precedingBackslash = false;
				}
			} else {
	                // reached EOL
	                if (isCommentLine || len == 0) {
	                    isCommentLine = false;
	                    isNewLine = true;
	                    skipWhiteSpace = true;
				len = 0;
	                    continue;
	                }
				if (readPos >= readLength) {
					readLength = reader.read(readBuffer);
					readPos = 0;
					// At end of input the line is returned without a trailing
					// continuation backslash.
					if (readLength <= 0) {
						if (precedingBackslash) {
							len--;
						}
	                        return len;
	                    }
	                }
	                // An odd trailing backslash joins the next physical line: the backslash is
	                // dropped and that line's leading whitespace skipped. A line "a=1" ending in a
	                // backslash, followed by "   2", becomes "a=12".
	                if (precedingBackslash) {
				len -= 1;
	                    //skip the leading whitespace characters in following line
	                    skipWhiteSpace = true;
					appendedLineBegin = true;
	                    precedingBackslash = false;
	                    if (c == '\r') {
					skipLF = true;
					}
				} else {
	                    return len;
				}
			}
		}
	}
    }

    /*
     * Converts encoded &#92;uxxxx to unicode chars
     * and changes special saved chars to their original forms
     */
    private String unescape(char[] in, int off, int len) {
		// The output is never longer than the input slice, because each escape shrinks or keeps
		// its length, so a buffer of at least len chars suffices. For example, len 10 with no
		// buffer allocates 20 chars.
		if(unescapeBuffer == null || unescapeBuffer.length < len) {
			int bufLen = len * 2;
			if (bufLen < 0) {
	            bufLen = Integer.MAX_VALUE;
	        }
			unescapeBuffer = new char[bufLen];
		}
		char aChar;
        char[] out = unescapeBuffer;
	    int outLen = 0;
	    int end = off + len;

        while (off < end) {
            aChar = in[off++];
            if (aChar == '\\') {
                aChar = in[off++];
                if(aChar == 'u') {
                    // Read the xxxx
		int value=0;
	            	for (int i=0; i<4; i++) {
				aChar = in[off++];  
				switch (aChar) {
				  case '0': case '1': case '2': case '3': case '4':
				  case '5': case '6': case '7': case '8': case '9':
				     value = (value << 4) + aChar - '0';
					 break;
				  case 'a': case 'b': case 'c':
				  case 'd': case 'e': case 'f':
				     value = (value << 4) + 10 + aChar - 'a';
					 break;
				  case 'A': case 'B': case 'C':
				  case 'D': case 'E': case 'F':
				     value = (value << 4) + 10 + aChar - 'A';
					 break;
				  default:
	                        	throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
		}
				}
			out[outLen++] = (char)value;
		} else {
					// Besides the four control escapes, an escaped char stands for itself, so "\="
					// gives '=' and "\\" gives one backslash.
					switch (aChar) {
					case 't':
                        out[outLen++] = '\t';
	                    break;
					case 'r':
                        out[outLen++] = '\r';
	                    break;
					case 'n':
                        out[outLen++] = '\n';
	                    break;
					case 'f':
                        out[outLen++] = '\f';
	                    break;
			default:
                        out[outLen++] = aChar;
					}
				}
			}

			else {
                out[outLen++] = aChar;
            }
        }
	    return new String(out, 0, outLen);
    }

	/**
	 * From this point below (in this file) are the overrides that enforce immutability for objects of this class
	 */
	private boolean loading = false;

	@Override
	public void clear() {
		if(loading) {
			super.clear();
		}
		else {
			throw new RuntimeException("OrderedProperties.clear() not allowed; object is immutable");
		}
	}

	/**
	 * LinkedHashMap calls this after each insertion. During loading the inherited answer is
	 * returned, which keeps every entry.
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<String,String> eldest) {
		if(loading) {
			return super.removeEldestEntry(eldest);
		}
		else {
			throw new RuntimeException("OrderedProperties.removeEldestEntry(Entry<String,String> eldest) not allowed; object is immutable");
		}
	}

	/**
	 * load stores every entry through this method, so it succeeds only while the constructor has
	 * loading set.
	 */
	@Override
	public String put(String key, String value) {
		if(loading) {
			return super.put(key, value);
		}
		else {
			throw new RuntimeException("OrderedProperties.put(String key,String value) not allowed; object is immutable");
		}
	}

	@Override
	public void putAll(Map<? extends String,? extends String> m) {
		if(loading) {
			super.putAll(m);
		}
		else {
			throw new RuntimeException("OrderedProperties.putAll(Map<? extends String,? extends String> m) not allowed; object is immutable");
		}
	}
	
	@Override
	public String remove(Object key) {
		if(loading) {
			return super.remove(key);
		}
		else {
			throw new RuntimeException("OrderedProperties.remove(Object key) not allowed; object is immutable");
		}
	}
}
