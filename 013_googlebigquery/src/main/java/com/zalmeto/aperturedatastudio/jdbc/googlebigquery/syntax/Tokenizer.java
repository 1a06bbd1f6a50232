package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.syntax;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL text into tokens for the pass-through analysis. Comments and white space are
 * dropped. A qualified name such as ds.tbl or proj:ds.tbl is one identifier; square brackets
 * quote an identifier in legacy syntax.
 */
class Tokenizer {

    private Tokenizer() {
    }

    static Token[] tokenize(ConnectionConfig config, String sql, boolean legacy) {
        List<Token> tokens = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#' || (c == '-' && sql.startsWith("--", i))) {
                int end = sql.indexOf('\n', i);
                i = end == -1 ? n : end + 1;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end == -1 ? n : end + 2;
            } else if (c == '\'' || c == '"') {
                i = quoted(sql, i, c, TokenType.STRING, false, tokens);
            } else if ((c == 'r' || c == 'R' || c == 'b' || c == 'B') && i + 1 < n
                    && (sql.charAt(i + 1) == '\'' || sql.charAt(i + 1) == '"')) {
                boolean bytes = c == 'b' || c == 'B';
                i = quoted(sql, i + 1, sql.charAt(i + 1), bytes ? TokenType.BYTES : TokenType.STRING, !bytes, tokens);
            } else if (c == '`' || (legacy && c == '[')) {
                int end = sql.indexOf(c == '[' ? ']' : '`', i + 1);
                end = end == -1 ? n : end;
                Token t = add(tokens, TokenType.IDENTIFIER, sql.substring(i + 1, end));
                t.backticked = c == '`';
                t.quoted = true;
                i = end + 1;
            } else if (c == '?') {
                add(tokens, TokenType.PARAMETER, "?");
                i++;
            } else if (c == '@' && i + 1 < n && isWordStart(sql.charAt(i + 1))) {
                int end = wordEnd(sql, i + 1);
                add(tokens, TokenType.PARAMETER, sql.substring(i, end));
                i = end;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                int end = i + 1;
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '.')) {
                    end++;
                }
                add(tokens, TokenType.NUMBER, sql.substring(i, end));
                i = end;
            } else if (isWordStart(c)) {
                int end = wordEnd(sql, i);
                // Join the parts of a qualified name.
                while (end + 1 < n && (sql.charAt(end) == '.' || sql.charAt(end) == ':')
                        && isWordStart(sql.charAt(end + 1))) {
                    end = wordEnd(sql, end + 1);
                }
                String word = sql.substring(i, end);
                i = end;
                Integer code = null;
                if (word.indexOf('.') == -1 && word.indexOf(':') == -1) {
                    String upper = word.toUpperCase();
                    code = SqlKeywords.DML_TOKENS.get(upper);
                    if (code == null) {
                        code = SqlKeywords.KEYWORD_TOKENS.get(upper);
                    }
                }
                if (code != null) {
                    add(tokens, TokenType.KEYWORD, word).code = code;
                } else {
                    int next = i;
                    while (next < n && Character.isWhitespace(sql.charAt(next))) {
                        next++;
                    }
                    add(tokens, next < n && sql.charAt(next) == '(' ? TokenType.FUNCTION : TokenType.IDENTIFIER, word);
                }
            } else {
                int len = i + 1 < n && isPair(c, sql.charAt(i + 1)) ? 2 : 1;
                add(tokens, TokenType.OTHER, sql.substring(i, i + len));
                i += len;
            }
        }
        return tokens.toArray(new Token[0]);
    }

    private static boolean isWordStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static int wordEnd(String sql, int i) {
        while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
            i++;
        }
        return i;
    }

    private static boolean isPair(char a, char b) {
        return (a == '<' && (b == '=' || b == '>')) || ((a == '>' || a == '!') && b == '=') || (a == '|' && b == '|');
    }

    /**
     * Reads a literal from its opening quote at i; a backslash escapes the next character unless
     * the literal is raw. Returns the position after the closing quote.
     */
    private static int quoted(String sql, int i, char quote, TokenType type, boolean raw, List<Token> tokens) {
        StringBuilder text = new StringBuilder();
        int j = i + 1;
        while (j < sql.length() && sql.charAt(j) != quote) {
            if (sql.charAt(j) == '\\' && !raw && j + 1 < sql.length()) {
                j++;
            }
            text.append(sql.charAt(j++));
        }
        Token t = add(tokens, type, text.toString());
        t.raw = raw;
        t.quoted = true;
        return j + 1;
    }

    private static Token add(List<Token> tokens, TokenType type, String value) {
        Token t = new Token();
        t.type = type;
        t.value = value;
        tokens.add(t);
        return t;
    }
}
