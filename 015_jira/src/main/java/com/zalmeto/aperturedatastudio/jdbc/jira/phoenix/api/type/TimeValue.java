package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * A time value: milliseconds since midnight (UTC) and, for values with a time zone, the zone's
 * offset in milliseconds.
 */
public class TimeValue
{
    private final long millis;
    private final int timeZoneOffset;

    public TimeValue(long millis, int timeZoneOffset)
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
