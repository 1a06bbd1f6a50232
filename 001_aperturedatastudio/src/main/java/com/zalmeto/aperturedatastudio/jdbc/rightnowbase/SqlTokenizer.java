package com.zalmeto.aperturedatastudio.jdbc.rightnowbase;

/**
 * Splits SQL text, such as the filter expression of a report, into tokens.
 * <p>
 * Token types: {@link #PUNCTUATION} any other single character, {@link #OPERATOR} a one-character
 * comparison (= &lt; &gt; !), {@link #QUOTED} text in one of the two quote characters (quotes
 * included, a doubled quote inside), {@link #END} the end of the text, {@link #OPERATOR2} a
 * two-character comparison (&lt;= &gt;= &lt;&gt; !=), {@link #WORD} a name, keyword or number,
 * {@link #SEPARATOR} a comma or the word AND joining two conditions, {@link #LIST} a bracketed
 * list such as [] or [1,2], and {@link #SPACE} white space.
 */
public class SqlTokenizer {

    public static final int PUNCTUATION = 1;
    public static final int OPERATOR = 3;
    public static final int QUOTED = 4;
    public static final int END = 6;
    public static final int OPERATOR2 = 7;
    public static final int WORD = 9;
    public static final int SEPARATOR = 15;
    public static final int LIST = 16;
    public static final int SPACE = 17;

    private String text = "";
    private int pos;
    private char quote1;
    private char quote2;

    /**
     * Starts reading the text.
     * @param sql The text.
     * @param stringQuote Quote character of string literals.
     * @param identifierQuote Quote character of quoted names.
     */
    public void start(String sql, char stringQuote, char identifierQuote) {
        this.text = sql == null ? "" : sql;
        this.pos = 0;
        this.quote1 = stringQuote;
        this.quote2 = identifierQuote;
    }

    /**
     * @return The next token; at the end of the text an END token, again on every call.
     */
    public Token next() {
        int length = text.length();
        if (pos >= length)
            return new Token(END, "");
        int start = pos;
        char c = text.charAt(pos);
        if (Character.isWhitespace(c)) {
            while (pos < length && Character.isWhitespace(text.charAt(pos)))
                pos++;
            return new Token(SPACE, text.substring(start, pos));
        }
        if (c == quote1 || c == quote2) {
            pos++;
            while (pos < length) {
                if (text.charAt(pos) == c) {
                    if (pos + 1 < length && text.charAt(pos + 1) == c) {
                        pos += 2;
                        continue;
                    }
                    pos++;
                    return new Token(QUOTED, text.substring(start, pos));
                }
                pos++;
            }
            // An unterminated quote is not a valid token.
            return new Token(PUNCTUATION, text.substring(start, pos));
        }
        if (c == '[') {
            int close = text.indexOf(']', pos);
            if (close == -1) {
                pos = length;
                return new Token(PUNCTUATION, text.substring(start));
            }
            pos = close + 1;
            return new Token(LIST, text.substring(start, pos));
        }
        if (c == '<' || c == '>' || c == '!' || c == '=') {
            pos++;
            if (pos < length) {
                char d = text.charAt(pos);
                if ((c == '<' && (d == '=' || d == '>')) || (c == '>' && d == '=') || (c == '!' && d == '=')) {
                    pos++;
                    return new Token(OPERATOR2, text.substring(start, pos));
                }
            }
            return new Token(OPERATOR, text.substring(start, pos));
        }
        if (c == ',') {
            pos++;
            return new Token(SEPARATOR, ",");
        }
        if (isWordChar(c)) {
            boolean number = Character.isDigit(c);
            while (pos < length) {
                char d = text.charAt(pos);
                // Dates and times such as 2020-01-02 10:00:00 keep their '-' and ':' inside a word
                // that starts with a digit.
                if (isWordChar(d) || (number && (d == '-' || d == ':')))
                    pos++;
                else
                    break;
            }
            String word = text.substring(start, pos);
            return new Token(word.equalsIgnoreCase("AND") ? SEPARATOR : WORD, word);
        }
        pos++;
        return new Token(PUNCTUATION, String.valueOf(c));
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '#' || c == '@';
    }
}
