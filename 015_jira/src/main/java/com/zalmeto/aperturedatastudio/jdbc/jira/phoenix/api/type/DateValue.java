package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * A date or timestamp value: milliseconds since the epoch (UTC) and, for values with a time zone,
 * the zone's offset in milliseconds.
 */
public class DateValue
{
    private final long millis;
    private final int timeZoneOffset;

    public DateValue(long millis, int timeZoneOffset)
    {
        this.millis = millis;
        this.timeZoneOffset = timeZoneOffset;
    }

    public long getMillis()
    {
        return millis;
    }

    public int getTimeZoneOffset()
    {
        return timeZoneOffset;
    }
}
