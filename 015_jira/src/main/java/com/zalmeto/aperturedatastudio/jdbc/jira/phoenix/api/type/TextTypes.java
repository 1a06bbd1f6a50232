package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * Text properties of a character type.
 */
public final class TextTypes
{
    private static final TextTypes DEFAULTS = new TextTypes(true);

    public final boolean caseSensitive;

    public TextTypes(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    /** Case-sensitive text. */
    public static TextTypes defaults()
    {
        return DEFAULTS;
    }
}
