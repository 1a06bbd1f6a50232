package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * Conversions of date and time values.
 */
public final class DateTimeUtils
{
    private DateTimeUtils()
    {
    }

    /** Milliseconds since the epoch (UTC). */
    public static long dateToMillis(DateValue value)
    {
        return value.getMillis();
    }

    /** Milliseconds since midnight (UTC). */
    public static long timeToMillis(TimeValue value)
    {
        return value.getMillis();
    }
}
