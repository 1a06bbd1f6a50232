package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/** Number parsing that does not throw. */
public final class NumberUtils
{
    private NumberUtils()
    {
    }

    /** s as an int, or 0 when it is not one. */
    public static int toInt(String s)
    {
        try
        {
            return s == null ? 0 : Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
