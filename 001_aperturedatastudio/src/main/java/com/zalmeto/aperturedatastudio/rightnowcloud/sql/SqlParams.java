package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/**
 * Splits SQL text into tokens: names, quoted names ("..."), string literals ('...'), numbers,
 * operators and single characters such as ';'. White space and comments (-- to the end of the
 * line, and /* ... *&#47;) separate tokens. At the end of the text the token is empty.
 */
public class SqlParams {

    private String text = "";
    private int position;
    private int tokenStart;
    private String token = "";
    /** Depth of BEGIN or CASE ... END blocks the tokens read so far are in. */
    private int blockDepth;

    public SqlParams() {
    }

    public SqlParams(String text) {
        reset(text);
    }

    /** Starts reading another text. */
    public void reset(String text) {
        this.text = text == null ? "" : text;
        this.position = 0;
        this.tokenStart = 0;
        this.token = "";
        this.blockDepth = 0;
    }

    /**
     * Reads the next token.
     * @return The position after it.
     */
    public int advance() {
        skipSpaceAndComments();
        int length = text.length();
        tokenStart = position;
        if (position >= length) {
            token = "";
            return position;
        }
        char c = text.charAt(position);
        if (c == '\'' || c == '"') {
            position++;
            while (position < length) {
                if (text.charAt(position) == c) {
                    if (position + 1 < length && text.charAt(position + 1) == c) {
                        position += 2;
                        continue;
                    }
                    position++;
                    break;
                }
                position++;
            }
        }
        else if (Character.isLetter(c) || c == '_' || c == '$') {
            while (position < length && isNameChar(text.charAt(position)))
                position++;
        }
        else if (Character.isDigit(c) || (c == '.' && position + 1 < length && Character.isDigit(text.charAt(position + 1)))) {
            while (position < length && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.'))
                position++;
            if (position < length && (text.charAt(position) == 'E' || text.charAt(position) == 'e')) {
                int exponent = position + 1;
                if (exponent < length && (text.charAt(exponent) == '+' || text.charAt(exponent) == '-'))
                    exponent++;
                if (exponent < length && Character.isDigit(text.charAt(exponent))) {
                    position = exponent;
                    while (position < length && Character.isDigit(text.charAt(position)))
                        position++;
                }
            }
        }
        else {
            position++;
            if (position < length) {
                String pair = text.substring(position - 1, position + 1);
                if (pair.equals("<=") || pair.equals(">=") || pair.equals("<>") || pair.equals("!=") || pair.equals("||"))
                    position++;
            }
        }
        token = text.substring(tokenStart, position);
        if (token.equalsIgnoreCase("BEGIN") || token.equalsIgnoreCase("CASE"))
            blockDepth++;
        else if (token.equalsIgnoreCase("END") && blockDepth > 0)
            blockDepth--;
        return position;
    }

    /** Reads the next token and returns it. */
    public String nextToken() {
        advance();
        return token;
    }

    /** The token read last; empty at the end of the text. */
    public String token() {
        return token;
    }

    /** True while the tokens read are inside a BEGIN or CASE block not yet ended. */
    public boolean inBlock() {
        return blockDepth > 0;
    }

    /** The position after the token read last. */
    public int getPosition() {
        return position;
    }

    /** Reads on from the position, e.g. one given by getPosition. */
    public void seek(int position) {
        this.position = position;
    }

    public int getLength() {
        return text.length();
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@';
    }

    private void skipSpaceAndComments() {
        int length = text.length();
        while (position < length) {
            char c = text.charAt(position);
            if (Character.isWhitespace(c)) {
                position++;
            }
            else if (c == '-' && position + 1 < length && text.charAt(position + 1) == '-') {
                while (position < length && text.charAt(position) != '\n')
                    position++;
            }
            else if (c == '/' && position + 1 < length && text.charAt(position + 1) == '*') {
                int end = text.indexOf("*/", position + 2);
                position = end == -1 ? length : end + 2;
            }
            else {
                return;
            }
        }
    }
}
