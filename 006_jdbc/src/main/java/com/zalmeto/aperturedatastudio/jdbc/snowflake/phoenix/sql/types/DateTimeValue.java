package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * A timestamp: seconds since 1970-01-01 00:00:00 plus nanos. zone is the offset from UTC in
 * seconds of a value that carries one (the seconds are then UTC); scale is the number of
 * fraction digits the value's type keeps, 0 when unknown.
 */
public class DateTimeValue implements LongSeconds {

    private final long seconds;
    private final int nanos;
    private final int zone;
    private final int scale;

    public DateTimeValue(long seconds) {
        this(seconds, 0, 0, 0);
    }

    public DateTimeValue(long seconds, int nanos) {
        this(seconds, nanos, 0, 0);
    }

    public DateTimeValue(long seconds, int nanos, int zone) {
        this(seconds, nanos, zone, 0);
    }

    public DateTimeValue(long seconds, int nanos, int zone, int scale) {
        this.seconds = seconds;
        this.nanos = nanos;
        this.zone = zone;
        this.scale = scale;
    }

    @Override
    public long getSeconds() {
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

    /** The zone offset in seconds, as getZone. */
    public int getTimeZoneOffset() {
        return zone;
    }

    /** Orders by instant: seconds, then nanos. */
    public int compareWith(DateTimeValue other) {
        int c = Long.compare(seconds, other.seconds);
        return c != 0 ? c : Integer.compare(nanos, other.nanos);
    }

    /** The wall-clock date and time: the seconds moved by the zone offset. */
    public LocalDateTime local() {
        return LocalDateTime.ofEpochSecond(seconds + zone, nanos, ZoneOffset.UTC);
    }

    /** The date part, yyyy-MM-dd. */
    @Override
    public String describe() {
        return local().toLocalDate().toString();
    }

    /** yyyy-MM-dd HH:mm:ss with the fraction (see SecondsAndNanos.fraction). */
    @Override
    public String formatFraction() {
        LocalDateTime t = local();
        return String.format("%s %02d:%02d:%02d", t.toLocalDate(), t.getHour(), t.getMinute(), t.getSecond())
                + SecondsAndNanos.fraction(nanos, scale);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTimeValue && compareWith((DateTimeValue) o) == 0 && zone == ((DateTimeValue) o).zone;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds) ^ nanos;
    }

    @Override
    public String toString() {
        return formatFraction();
    }
}
