package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Splits SQL text into tokens (after HSQLDB's Scanner): names, quoted names, numbers, strings,
 * parameter markers and symbols. Regular names are upper-cased; keywords are regular names.
 */
public class SessionCatalog {

    static final int EOF = 0, NAME = 1, QUOTED_NAME = 2, NUMBER = 3, STRING = 4, SYMBOL = 5, PARAMETER = 6;

    final Catalog database;
    String sql = "";
    int position;
    int tokenStart;
    int tokenType;
    /** The token's text: a name upper-cased unless quoted, a symbol as written. */
    String token = "";
    /** The value of a number or string token. */
    Object value;
    /** The alias of the table source the parser read last. */
    public String currentAlias;

    public SessionCatalog(Catalog database) {
        this.database = database;
    }

    void reset(String sql) {
        this.sql = sql == null ? "" : sql;
        this.position = 0;
        this.currentAlias = null;
        next();
    }

    /** The SQL text of the current token on. */
    String rest() {
        return sql.substring(tokenStart);
    }

    boolean isName() {
        return tokenType == NAME || tokenType == QUOTED_NAME;
    }

    /** True when the current token is the keyword (a regular name) or the symbol. */
    boolean is(String keywordOrSymbol) {
        return (tokenType == NAME || tokenType == SYMBOL) && token.equals(keywordOrSymbol);
    }

    void next() {
        skipSpace();
        tokenStart = position;
        value = null;
        if (position >= sql.length()) {
            tokenType = EOF;
            token = "";
            return;
        }
        char c = sql.charAt(position);
        if (Character.isLetter(c) || c == '_' || c == '$') {
            int start = position;
            while (position < sql.length() && (Character.isLetterOrDigit(sql.charAt(position)) || sql.charAt(position) == '_' || sql.charAt(position) == '$')) {
                position++;
            }
            tokenType = NAME;
            token = sql.substring(start, position).toUpperCase(Locale.ROOT);
        } else if (c == '"' || c == '`' || c == '[') {
            char close = c == '[' ? ']' : c;
            StringBuilder sb = new StringBuilder();
            position++;
            while (true) {
                if (position >= sql.length()) {
                    throw ErrorFactory.error(5590, sql.substring(tokenStart));
                }
                char d = sql.charAt(position++);
                if (d == close) {
                    if (position < sql.length() && sql.charAt(position) == close && close != ']') {
                        sb.append(close);
                        position++;
                        continue;
                    }
                    break;
                }
                sb.append(d);
            }
            tokenType = QUOTED_NAME;
            token = sb.toString();
        } else if (c == '\'') {
            StringBuilder sb = new StringBuilder();
            position++;
            while (true) {
                if (position >= sql.length()) {
                    throw ErrorFactory.error(5590, sql.substring(tokenStart));
                }
                char d = sql.charAt(position++);
                if (d == '\'') {
                    if (position < sql.length() && sql.charAt(position) == '\'') {
                        sb.append('\'');
                        position++;
                        continue;
                    }
                    break;
                }
                sb.append(d);
            }
            tokenType = STRING;
            token = sb.toString();
            value = token;
        } else if (Character.isDigit(c) || (c == '.' && position + 1 < sql.length() && Character.isDigit(sql.charAt(position + 1)))) {
            int start = position;
            boolean decimal = false;
            while (position < sql.length() && (Character.isDigit(sql.charAt(position)) || sql.charAt(position) == '.')) {
                decimal |= sql.charAt(position) == '.';
                position++;
            }
            boolean exponent = false;
            if (position < sql.length() && (sql.charAt(position) == 'E' || sql.charAt(position) == 'e')) {
                int save = position++;
                if (position < sql.length() && (sql.charAt(position) == '+' || sql.charAt(position) == '-')) {
                    position++;
                }
                if (position < sql.length() && Character.isDigit(sql.charAt(position))) {
                    exponent = true;
                    while (position < sql.length() && Character.isDigit(sql.charAt(position))) {
                        position++;
                    }
                } else {
                    position = save;
                }
            }
            token = sql.substring(start, position);
            tokenType = NUMBER;
            if (exponent) {
                value = Double.valueOf(token);
            } else if (decimal) {
                value = new BigDecimal(token);
            } else {
                BigDecimal n = new BigDecimal(token);
                int bits = n.toBigInteger().bitLength();
                value = bits < 32 ? (Object) n.intValue() : bits < 64 ? (Object) n.longValue() : n;
            }
        } else if (c == '?') {
            position++;
            tokenType = PARAMETER;
            token = "?";
        } else {
            String two = position + 1 < sql.length() ? sql.substring(position, position + 2) : "";
            if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!=") || two.equals("||")) {
                position += 2;
                token = two.equals("!=") ? "<>" : two;
            } else {
                position++;
                token = String.valueOf(c);
            }
            tokenType = SYMBOL;
        }
    }

    private void skipSpace() {
        while (position < sql.length()) {
            char c = sql.charAt(position);
            if (Character.isWhitespace(c)) {
                position++;
            } else if (c == '-' && position + 1 < sql.length() && sql.charAt(position + 1) == '-') {
                while (position < sql.length() && sql.charAt(position) != '\n') {
                    position++;
                }
            } else if (c == '/' && position + 1 < sql.length() && sql.charAt(position + 1) == '*') {
                int end = sql.indexOf("*/", position + 2);
                position = end < 0 ? sql.length() : end + 2;
            } else {
                break;
            }
        }
    }
}
