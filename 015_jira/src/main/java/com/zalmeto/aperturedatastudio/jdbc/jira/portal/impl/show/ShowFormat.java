package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.show;

/**
 * Elapsed times for logs.
 */
public final class ShowFormat
{
    private ShowFormat()
    {
    }

    /**
     * Milliseconds as e.g. "1.250s" or "2m03.000s".
     */
    public static String duration(long millis)
    {
        long minutes = millis / 60000;
        double seconds = (millis % 60000) / 1000.0;
        return minutes > 0 ? String.format("%dm%06.3fs", minutes, seconds) : String.format("%.3fs", seconds);
    }
}
