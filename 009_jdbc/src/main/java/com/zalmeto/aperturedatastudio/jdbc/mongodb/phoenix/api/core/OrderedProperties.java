/*
 * Parses a properties-format character stream into an insertion-ordered map and then freezes it.
 * The constructor sets the loading flag, reads the stream through load, and clears the flag. Every
 * mutator here (put, putValue, putAll, remove, removeKey, clear, removeEldestEntry) works only
 * while that flag is set and otherwise throws a RuntimeException. load pulls logical lines from
 * the nested LineReader, which drops comments and blank lines and joins continued lines. It splits
 * each line into key and value and passes both through unescape before storing. getString,
 * getBoolean and getInt then read values, falling back to a caller-supplied default.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.StreamSource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A readonly variant of {@link java.util.Properties} that is based on a {@link java.util.LinkedHashMap} and maintains
 * a defined order.
 */
public final class OrderedProperties extends LinkedHashMap<Object, Object> {

    private static final long serialVersionUID = -7961726062232266818L;

    /**
     * We are loading properties from the specified source.
     */
    private boolean loading = false;

    /**
     * Scratch buffer to hold the copy of the key or value being unescaped.
     */
    private char[] scratch = null;

    /**
     * The stream is opened with StringUtils.DEFAULT_CHARSET and closed by the try-with-resources
     * whether load succeeds or throws; a malformed unicode escape reaches the caller as an
     * IOException.
     */
    public OrderedProperties(StreamSource source) throws LoadException, IOException, PrivilegedActionException {
        loading = true;
        try (InputStreamReader in = new InputStreamReader(source.openStream(), StringUtils.DEFAULT_CHARSET)) {
            // load
            load(in);
        }
        loading = false;
    }

    /**
     * Uses containsKey rather than a null check, so the default applies only to absent keys;
     * loaded values are always strings, so the cast holds for them.
     */
    public String getString(String key, String defaultVal) {

        if (containsKey(key)) {
            return (String) get(key);
        } else {
            return defaultVal;
        }
    }

    /**
     * An absent key yields defaultVal; a present value, including an empty one, goes to
     * BoolUtils.toBoolean.
     */
    public Boolean getBoolean(String key, Boolean defaultVal) {

        String m = (String) get(key);

        if (m == null) {
            return defaultVal;
        }

        return BoolUtils.toBoolean(m);
    }

    /**
     * Falls back to defaultVal both for a missing key and for text Integer.parseInt rejects. For
     * example "12" gives 12, but "12 " or "abc" gives the default, since parseInt doesn't trim and
     * load keeps trailing spaces in values.
     */
    public Integer getInt(String key, Integer defaultVal) {
        String m = (String) get(key);

        try {
            if (m == null) {
                return defaultVal;
            }

            return Integer.parseInt(m);
        }
        catch (NumberFormatException e) {
            //No-op
        }

        return defaultVal;
    }

    /**
     * Each logical line is split at its first unescaped '=', ':' or blank. Blanks after that
     * point, plus at most one '=' or ':' among them, are dropped before the value starts. For "key
     * = val" the key scan stops at the space (keyLen 3), the value scan skips the space, the '='
     * and the next space, and the value is "val". For "a b = c" no separator follows the blank, so
     * the key is "a" and the value "b = c". A repeated key replaces the earlier value but keeps
     * its first position in the order.
     */
    public synchronized void load(Reader reader) throws IOException {

        LineReader lr = new LineReader(reader);

        char[] convtBuf;
        int limit;
        int keyLen;
        int valueStart;
        char c;
        boolean hasSep;
        boolean precedingBackslash;

        while ((limit = lr.readLogicalLine()) >= 0) {
            // the line buffer may have been replaced while reading the line
            convtBuf = lr.buffer();
            // Per-line state is reset here; valueStart defaults to limit, so a line with no
            // separator, such as "flag", gets key "flag" and an empty value.
            c = 0;
            keyLen = 0;
            valueStart = limit;
            hasSep = false;

            // The flag toggles on each backslash, so only an odd run escapes the next character.
            // In "a\=b=c" the first '=' is escaped, the key scan stops at keyLen 4, and unescape
            // turns "a\=b" into "a=b" with value "c".
            precedingBackslash = false;
            while (keyLen < limit) {
                c = convtBuf[keyLen];
                //need check if escaped.
                if ((c == '=' || c == ':') && !precedingBackslash) {
                    valueStart = keyLen + 1;
                    hasSep = true;
                    break;
                } else if ((c == ' ' || c == '\t' || c == '\f') && !precedingBackslash) {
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
            // hasSep stays false when the key ended on a blank, letting one '=' or ':' after the
            // blanks count as the separator. Once it is true, a further '=' or ':' starts the
            // value, so "k==v" gives value "=v".
            while (valueStart < limit) {
                c = convtBuf[valueStart];
                if (c != ' ' && c != '\t' && c != '\f') {
                    if (!hasSep && (c == '=' || c == ':')) {
                        hasSep = true;
                    } else {
                        break;
                    }
                }
                valueStart++;
            }
            try {
                putValue(unescape(lr.buffer(), 0, keyLen), unescape(lr.buffer(), valueStart, limit - valueStart));
            }
            catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
    }

    private String unescape(char[] in, int off, int len) {
        // The scratch buffer is shared across calls and only grows, to twice the requested length,
        // with the doubling clamped to Integer.MAX_VALUE if it overflows int.
        if (scratch == null || scratch.length < len) {
            int newSize = len * 2;
            // handle overflow
            if (newSize < 0) {
                newSize = Integer.MAX_VALUE;
            }
            scratch = new char[newSize];
        }
        char aChar;
        char[] out = this.scratch;
        int outLen = 0;
        int end = off + len;

        while (off < end) {
            aChar = in[off++];
            if (aChar == '\\') {
                aChar = in[off++];
                switch (aChar) {
                case 'n':
                    out[outLen++] = '\n';
                    break;
                case 't':
                    out[outLen++] = '\t';
                    break;
                case 'r':
                    out[outLen++] = '\r';
                    break;
                case 'f':
                    out[outLen++] = '\f';
                    break;
                case 'u': {
                    int value = 0;
                    // Each hex digit shifts the running value left four bits and adds its digit
                    // value, so four digits fill exactly 16 bits, one char. Upper and lower case
                    // hex letters are both accepted; anything else throws
                    // IllegalArgumentException.
                    for (int i = 0; i < 4; i++) {
                        aChar = in[off++];
                        switch (aChar) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            value = (value << 4) + aChar - '0';
                            break;
                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                            value = (value << 4) + 10 + aChar - 'a';
                            break;
                        case 'A':
                        case 'B':
                        case 'C':
                        case 'D':
                        case 'E':
                        case 'F':
                            value = (value << 4) + 10 + aChar - 'A';
                            break;
                        default:
                            throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }
                    out[outLen++] = (char) value;
                }
                break;
                default:
                    out[outLen++] = aChar;
                    break;
                }
            } else
            {
                out[outLen++] = aChar;
            }

        }
        return new String(out, 0, outLen);
    }

    /**
     * Callable only during loading; afterwards LinkedHashMap.clear never runs.
     */
    public void clear() {
        if (this.loading) {
            super.clear();
            return;
        }
        throw new RuntimeException("OrderedProperties.clear() not allowed; object is immutable");
    }

    /**
     * LinkedHashMap calls this after inserting entries. During loading it defers to the default,
     * which evicts nothing; afterwards it throws.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        if (this.loading) {
            return super.removeEldestEntry(eldest);
        }
        throw new RuntimeException(
            "OrderedProperties.removeEldestEntry(Entry<String,String> eldest) not allowed; object is immutable");
    }

    /**
     * The only path that stores an entry. put casts its arguments to String and delegates here, so
     * a non-String key or value fails the cast before the loading check.
     */
    public String putValue(String key, String value) {
        if (this.loading) {
            return (String) super.put(key, value);
        }
        throw new RuntimeException(
            "OrderedProperties.put(String key,String value) not allowed; object is immutable");
    }

    public void putAll(Map m) {
        if (this.loading) {
            super.putAll(m);
        } else {
            throw new RuntimeException(
                "OrderedProperties.putAll(Map<? extends String,? extends String> m) not allowed; object is immutable");
        }
    }

    /**
     * Shared by remove, which delegates here, so both throw once loading has ended.
     */
    public String removeKey(Object key) {
        if (this.loading) {
            return (String) super.remove(key);
        }
        throw new RuntimeException(
            "OrderedProperties.remove(Object key) not allowed; object is immutable");
    }

    @Override
    public Object remove(Object key) {
        return removeKey(key);
    }

    @Override
    public Object put(Object key, Object value) {
        return putValue((String) key, (String) value);
    }

    /**
     * Allows reading of lines as arrays of chars, from
     * a reader.
     */
    private static class LineReader {

        /**
         * The underlying reader.
         */
        Reader reader;

        /**
         * Constructor.
         *
         * @param r
         *         the Reader used to read the lines.
         */
        LineReader(Reader r) {
            this.reader = r;
        }

        /**
         * Character data being read.
         */
        char[] charBuffer = new char[8192];

        /**
         * Where we put char data from streams to work on it.
         */
        char[] lineBuffer = new char[1024];

        /**
         * How many chars are in charBuffer.
         */
        int bufferLength = 0;

        /**
         * Where in charBuffer the read pointer is.
         */
        int bufferPos = 0;

        /**
         * Return the buffer of data.
         */
        char[] buffer() {
            return this.lineBuffer;
        }

        /**
         * Do raw file reading & line feed processing.
         * Also does special processing of continuation lines.
         *
         * @return the length of the logical line in the buffer, or -1 at the end of the input.
         * @throws IOException
         *         if there's an error reading the file.
         */
        int readLogicalLine() throws IOException {
            // lineRead counts chars copied into lineBuffer for the current logical line. The flags
            // track whether the line has started, whether it is a comment, and whether leading
            // blanks are still skipped. They also track whether the last char was an unescaped
            // backslash, whether a continuation just happened, and whether an LF after a CR must
            // be dropped.
            int lineRead = 0;
            int ch;
            boolean neww = true;
            boolean isComment = false;
            boolean skipWS = true;
            boolean precedingBackslash = false;
            boolean justAfterContinuation = false;
            boolean skipLF = false;  // skip a LF that follows a CR

            while (true) {
                // charBuffer is refilled from the reader whenever it is exhausted; a read
                // returning -1 or 0 is treated as end of input.
                if (this.bufferPos >= this.bufferLength) {
                    this.bufferLength = this.reader.read(this.charBuffer);
                    this.bufferPos = 0;
                    if (this.bufferLength <= 0) {
                        // At end of input, a pending comment or an empty line reports -1.
                        // Otherwise the partial line is returned, minus a trailing lone backslash,
                        // which has nothing to continue onto.
                        if (lineRead == 0 || isComment) {
                            return -1;
                        } else
                        {
                            if (precedingBackslash) {
                                lineRead -= 1;
                            }
                            return lineRead;
                        }
                    }
                }

                ch = this.charBuffer[bufferPos++];
                // Set only after a CR that ended a continued line, so a CRLF pair counts as one
                // terminator there.
                if (skipLF) {
                    skipLF = false;
                    if (ch == '\n') {
                        continue;
                    }
                }
                if (skipWS) {
                    // Leading spaces, tabs and form feeds are skipped on every physical line. CR
                    // and LF are skipped too unless a continuation just occurred, which makes
                    // blank lines and the LF of an ordinary CRLF vanish. After a backslash,
                    // though, an empty line ends the logical line.
                    if (ch != ' ' &&
                        ch != '\t' &&
                        ch != '\f' &&
                        (justAfterContinuation || (ch != '\r' && ch != '\n'))) {
                        skipWS = false;
                    } else
                    {
                        continue;
                    }
                    justAfterContinuation = false;
                }
                // Only the first non-blank char of a line that follows a real line end decides
                // whether it is a comment. neww is not reset after a continuation, so a '#'
                // opening a continued line is kept as content.
                if (neww) {  // start of line
                    neww = false;
                    if (ch == '#' || ch == '!') {
                        isComment = true;
                        continue;
                    }
                }
                if (ch == '\n' || ch == '\r') {    //line ends
                    // Comment lines and lines with no content reset all state and go on reading;
                    // only a non-empty line can be returned.
                    if (!isComment && lineRead != 0) {
                        // The buffer is refilled here so that a line whose terminator is the last
                        // input char is returned at once, dropping a trailing backslash, rather
                        // than attempting a continuation.
                        if (this.bufferPos >= this.bufferLength) {
                            this.bufferLength = this.reader.read(this.charBuffer);
                            this.bufferPos = 0;
                            if (this.bufferLength <= 0) {
                                //EOF, line ends by EOF
                                if (precedingBackslash) {
                                    lineRead -= 1;
                                }
                                return lineRead;
                            }
                        }
                    } else
                    {
                        isComment = false;
                        neww = true;
                        precedingBackslash = false;
                        justAfterContinuation = false;
                        skipWS = true;
                        lineRead = 0;
                        continue;
                    }
                    // Backslash-newline removes the backslash and joins the next physical line,
                    // whose leading blanks are skipped; for example, "a=1\" followed by "   2"
                    // yields "a=12".
                    if (precedingBackslash) {
                        lineRead -= 1;
                        // Backslash + newline means continue
                        // reading the next line
                        skipWS = true;
                        justAfterContinuation = true;
                        precedingBackslash = false;
                        if (ch == '\r') {
                            skipLF = true;
                        }
                        continue;
                    } else
                    {
                        return lineRead;// ended line normally
                    }
                } else
                {
                    //this is the line... just append the char.
                    this.lineBuffer[lineRead++] = (char) ch;
                }
                // Once full, lineBuffer doubles (1024, 2048, and so on), with overflow clamped to
                // Integer.MAX_VALUE. Callers must re-fetch it through buffer() because the array
                // is replaced.
                if (lineRead == this.lineBuffer.length) {    // grow the line buffer

                    int newLength = this.lineBuffer.length * 2;
                    if (newLength < 0) {
                        newLength = Integer.MAX_VALUE;
                    }
                    char[] buf = new char[newLength];
                    System.arraycopy(this.lineBuffer, 0, buf, 0, this.lineBuffer.length);
                    this.lineBuffer = buf;
                }
                // flip the preceding backslash flag
                if (ch == '\\') {
                    precedingBackslash = !precedingBackslash;
                } else
                {
                    precedingBackslash = false;
                }
            }
        }
    }

}
