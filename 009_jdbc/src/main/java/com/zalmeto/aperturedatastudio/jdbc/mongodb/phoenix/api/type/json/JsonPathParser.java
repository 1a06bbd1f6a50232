/*
 * Splits a Postgres-style JSON path into PathElement objects one at a time, for a caller that
 * loops on hasNext and nextElement. An optional "lax " or "strict " prefix sets the mode, and lax
 * is the default when neither appears. The first element must be '$', followed by '.key',
 * '."quoted key"' or '[digits]' elements. The cursor offset and the depth counter are the only
 * state, and each call advances them. Syntax errors raise IllegalArgumentException.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.json;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Partial parser for Postgres JSON paths
 * <p>
 * Supports strict/lax modes, reads elements one-by-one.
 * No validation beyond basic syntax.
 */
class JsonPathParser
        implements Iterator {
    private boolean lax = true;
    /**
     * Cursor into chars; each read method leaves it on the first character of the next element.
     */
    private int offset = 0;
    /**
     * Starts at -1 so the first element read has depth 0, the only position where '$' is accepted
     * and where '.' and '[' are rejected.
     */
    private int depth = -1;
    private final char[] chars;

    JsonPathParser(String path) {
        // Offsets 3 and 6 point at the space after the prefix, which skipSpaces then passes; e.g.
        // "strict $.a" starts reading at offset 7.
        if (path.startsWith("lax ")) {
            offset = 3;
        }
        else if (path.startsWith("strict ")) {
            lax = false;
            offset = 6;
        }

        chars = path.toCharArray();
        skipSpaces();
    }

    boolean isLax() {
        return lax;
    }

    boolean isStrict() {
        return !lax;
    }

    @Override
    public boolean hasNext() {
        return offset < chars.length;
    }

    public PathElement nextElement() {
        if (offset == chars.length) {
            throw new NoSuchElementException();
        }

        depth ++;

        switch (chars[offset]) {
            case '$':
                if (depth > 0) {
                    throw new IllegalArgumentException("The '$' symbol is only valid at the start");
                }
                offset++;
                skipSpaces();
                return RootElement.ROOT;

            case '.':
                if (depth == 0) {
                    throw new IllegalArgumentException("The only valid starting scope is '$'");
                }
                return new KeyElement(readKey());

            case '[':
                if (depth == 0) {
                    throw new IllegalArgumentException("The only valid starting scope is '$'");
                }
                return new IndexElement(readIndex());

            default:
                throw unexpected();
        }
    }

    /**
     * A quoted key runs to the next double quote and may contain '.', '[' and spaces. An unquoted
     * key stops before the next '.' or '[' without consuming it, or runs to the end of the path.
     */
    private String readKey() {
        offset++;

        boolean quoted = false;
        if (offset < chars.length && chars[offset] == '"') {
            quoted = true;
            offset++;
        }

        int from = offset;

        while (offset < chars.length) {
            char ch = chars[offset];

            if (quoted) {
                if (ch == '"') {
                    String key = new String(chars, from, offset-from);
                    offset++;
                    skipSpaces();
                    return key;
                }
            }
            else {
                if (ch == '.' || ch == '[') {
                    String key = new String(chars, from, offset-from);
                    skipSpaces();
                    return key;
                }
                if (ch == '$' || ch == ']' || ch == '"') {
                    throw unexpected();
                }
            }

            offset++;
        }

        if (quoted) {
            throw new IllegalArgumentException("Missing closing quote");
        }

        return new String(chars, from, chars.length-from);
    }

    /**
     * Accepts only digits up to ']', with no sign or spaces, and empty brackets yield 0; e.g.
     * "[12]" gives 1*10+2 = 12.
     */
    private int readIndex() {
        offset++;

        char ch = ' ';
        int i = 0;

        while (offset < chars.length) {
            ch = chars[offset++];
            if (ch == ']') {
                break;
            }

            if (ch < '0' || ch > '9') {
                // Steps back so the error names the offending character rather than the one after
                // it.
                offset--;
                throw unexpected();
            }

            i = i*10 + ch-'0';
        }

        if (ch != ']') {
            throw new IllegalArgumentException("Missing closing bracket");
        }

        skipSpaces();
        return i;
    }

    private void skipSpaces() {
        while (offset < chars.length && chars[offset] == ' ') {
            offset++;
        }
    }

    /**
     * Returned rather than thrown so callers can write "throw unexpected()"; it reads
     * chars[offset], so offset must still be in range.
     */
    private IllegalArgumentException unexpected() {
        return new IllegalArgumentException(String.format("Unexpected symbol '%c' at offset %d", chars[offset], offset));
    }

    /**
     * Path text up to one character before the cursor, clamped to the array bounds, used in lookup
     * error messages.
     */
    String consumedPath() {
        return new String(chars, 0, Math.min(Math.max(0, offset-1), chars.length));
    }

    @Override
    public Object next() {
        return nextElement();
    }
}
