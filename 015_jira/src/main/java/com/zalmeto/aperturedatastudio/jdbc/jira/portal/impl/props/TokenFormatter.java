package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

/**
 * Characters and read tokens as they appear in syntax error messages.
 */
public final class TokenFormatter
{
    private TokenFormatter()
    {
    }

    /** The character in single quotes; a control character as its \\u escape. */
    public static String formatChar(char c)
    {
        return c < ' ' ? String.format("'\\u%04x'", (int) c) : "'" + c + "'";
    }

    /** A token read from a stream: -1 is the end of input, anything else a character. */
    public static String formatToken(int c)
    {
        return c < 0 ? "end of input" : formatChar((char) c);
    }
}
