package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * The engine's value of a DATE or TIMESTAMP item: seconds since the epoch, nanoseconds of the
 * second and the zone offset in seconds.
 */
public class TimestampValue {

    final long seconds;
    final int nanos;
    final int zone;

    public TimestampValue(long seconds) {
        this(seconds, 0, 0);
    }

    public TimestampValue(long seconds, int nanos, int zoneSeconds) {
        this.seconds = seconds;
        this.nanos = nanos;
        this.zone = zoneSeconds;
    }

    public long getSeconds() {
        return seconds;
    }

    public long getEpochSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    /** The fraction of the second in milliseconds. */
    public int getFractionalSeconds() {
        return nanos / 1000000;
    }

    public long getMillis() {
        return seconds * 1000L + nanos / 1000000;
    }

    public int getZone() {
        return zone;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimestampValue && seconds == ((TimestampValue) other).seconds
                && nanos == ((TimestampValue) other).nanos && zone == ((TimestampValue) other).zone;
    }

    @Override
    public int hashCode() {
        return (int) seconds ^ nanos;
    }
}
