package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types;

/**
 * A date or timestamp: the epoch seconds of its date, the seconds within that day and the
 * nanoseconds within the second.
 */
public class TimestampValue
{
    private final long dateSeconds;
    private final long timeSeconds;
    private final int nanos;

    public TimestampValue(long dateSeconds, long timeSeconds, int nanos)
    {
        this.dateSeconds = dateSeconds;
        this.timeSeconds = timeSeconds;
        this.nanos = nanos;
    }

    public long getDateSeconds()
    {
        return dateSeconds;
    }

    public long getTimeSeconds()
    {
        return timeSeconds;
    }

    public int getNanos()
    {
        return nanos;
    }
}
