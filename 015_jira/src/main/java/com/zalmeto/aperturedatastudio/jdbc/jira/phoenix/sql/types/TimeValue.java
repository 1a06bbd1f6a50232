package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types;

/**
 * A time of day: whole seconds since midnight and the nanoseconds within the second.
 */
public class TimeValue
{
    private final int secondsOfDay;
    private final int nanos;

    public TimeValue(int secondsOfDay, int nanos)
    {
        this.secondsOfDay = secondsOfDay;
        this.nanos = nanos;
    }

    public int getSecondsOfDay()
    {
        return secondsOfDay;
    }

    public int getNanos()
    {
        return nanos;
    }
}
