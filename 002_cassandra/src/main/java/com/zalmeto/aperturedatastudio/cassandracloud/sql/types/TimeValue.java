package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

/**
 * A time of day: seconds since midnight, nanoseconds and a zone offset in minutes.
 */
public class TimeValue {
    private final int seconds;
    private final int nanos;
    private final int offset;

    public TimeValue(int seconds, int nanos, int offset) {
        this.seconds = seconds;
        this.nanos = nanos;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return java.time.LocalTime.ofSecondOfDay(seconds).withNano(nanos).toString();
    }
}
