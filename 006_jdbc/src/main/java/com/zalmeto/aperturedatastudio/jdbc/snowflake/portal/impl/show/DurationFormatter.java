package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.show;

/**
 * Elapsed times in a readable form.
 */
public final class DurationFormatter {

    private DurationFormatter() {
    }

    /** e.g. "850 ms", "12.345 s", "3 min 4.500 s", "1 h 2 min 3.000 s". */
    public static String duration(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        long hours = millis / 3_600_000;
        long minutes = millis / 60_000 % 60;
        String seconds = String.format("%d.%03d s", millis / 1000 % 60, millis % 1000);
        return hours > 0 ? hours + " h " + minutes + " min " + seconds : minutes > 0 ? minutes + " min " + seconds : seconds;
    }
}
