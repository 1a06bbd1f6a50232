package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.syntax;

/**
 * Represents a single parsed token from the SQL text.
 */
public class Token {

    /**
     * Fields are package-private; only type, code and value have public getters.
     */
    TokenType type;

    /**
     * Keyword token code, or zero if the token has none.
     */
    int code;

    /**
     * The text of the token.
     */
    String value;

    /**
     * True for a raw string.
     */
    boolean raw;

    /**
     * True if this is a backticked identifier.
     */
    boolean backticked;

    /**
     * True if the token was quoted; a quoted identifier keeps its case.
     */
    boolean quoted;

    /**
     * Debug form such as IDENTIFIER «name» q: type, then code if nonzero, value in guillemets,
     * then r, b, q flags. An empty token falls back to Object.toString.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (type != null) {
            text.append(type.name());
        }
        if (code != 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(code);
        }
        if (value != null) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append('\u00ab').append(value).append('\u00bb');
        }
        if (raw || backticked || quoted) {
            text.append(' ');
        }
        if (raw) {
            text.append('r');
        }
        if (backticked) {
            text.append('b');
        }
        if (quoted) {
            text.append('q');
        }
        return text.length() == 0 ? super.toString() : text.toString();
    }

    public int getCode() {
        return code;
    }

    public TokenType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
