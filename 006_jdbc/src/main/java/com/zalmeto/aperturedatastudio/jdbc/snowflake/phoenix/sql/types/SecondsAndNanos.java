package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntSeconds;

/**
 * A time of day: seconds since midnight plus nanos. zone is the offset from UTC in seconds of a
 * value that carries one; scale is the number of fraction digits the value's type keeps, 0 when
 * unknown.
 */
public class SecondsAndNanos implements IntSeconds {

    private final int seconds;
    private final int nanos;
    private final int zone;
    private final int scale;

    public SecondsAndNanos(int seconds, int nanos) {
        this(seconds, nanos, 0, 0);
    }

    public SecondsAndNanos(int seconds, int nanos, int zone) {
        this(seconds, nanos, zone, 0);
    }

    public SecondsAndNanos(int seconds, int nanos, int zone, int scale) {
        this.seconds = seconds;
        this.nanos = nanos;
        this.zone = zone;
        this.scale = scale;
    }

    @Override
    public int getSeconds() {
        return seconds;
    }

    @Override
    public int getNanos() {
        return nanos;
    }

    @Override
    public int getScale() {
        return scale;
    }

    public int getZone() {
        return zone;
    }

    public int compareWith(SecondsAndNanos other) {
        int c = Integer.compare(seconds, other.seconds);
        return c != 0 ? c : Integer.compare(nanos, other.nanos);
    }

    /** HH:mm:ss and the fraction. */
    @Override
    public String formatFraction() {
        int s = Math.floorMod(seconds + zone, 86400);
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) + fraction(nanos, scale);
    }

    /**
     * "." and scale digits of nanos when scale is set; with no scale, the digits of a non-zero
     * nanos without trailing zeros; else "".
     */
    static String fraction(int nanos, int scale) {
        String digits = String.format("%09d", nanos);
        if (scale > 0) {
            return '.' + digits.substring(0, Math.min(scale, 9));
        }
        if (nanos == 0) {
            return "";
        }
        int end = 9;
        while (digits.charAt(end - 1) == '0') {
            end--;
        }
        return '.' + digits.substring(0, end);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecondsAndNanos && compareWith((SecondsAndNanos) o) == 0 && zone == ((SecondsAndNanos) o).zone;
    }

    @Override
    public int hashCode() {
        return seconds ^ nanos;
    }

    @Override
    public String toString() {
        return formatFraction();
    }
}
