package com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.show;

/**
 * Elapsed times for logs, as TimeFormatter writes them.
 */
public final class DurationFormat
{
    private DurationFormat()
    {
    }

    public static String duration(long millis)
    {
        return TimeFormatter.duration(millis);
    }
}
