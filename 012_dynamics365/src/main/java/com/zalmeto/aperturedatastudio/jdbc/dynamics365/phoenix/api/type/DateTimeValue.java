package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

/** A point in time: seconds since the epoch (UTC), nanoseconds, and the UTC offset it was seen at. */
public class DateTimeValue
{
    private final long epochSeconds;
    private final int nanos;
    private final int offsetSeconds;

    public DateTimeValue(long epochSeconds, int nanos, int offsetSeconds)
    {
        this.epochSeconds = epochSeconds;
        this.nanos = nanos;
        this.offsetSeconds = offsetSeconds;
    }

    public long getEpochSeconds()
    {
        return epochSeconds;
    }

    public int getNanos()
    {
        return nanos;
    }

    public int getOffsetSeconds()
    {
        return offsetSeconds;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof DateTimeValue))
            return false;
        DateTimeValue v = (DateTimeValue) o;
        return v.epochSeconds == epochSeconds && v.nanos == nanos && v.offsetSeconds == offsetSeconds;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(epochSeconds) * 31 + nanos;
    }

    @Override
    public String toString()
    {
        return ValueConverter.formatDateTime(this);
    }
}
