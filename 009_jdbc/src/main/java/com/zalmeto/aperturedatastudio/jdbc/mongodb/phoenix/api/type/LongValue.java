package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * A date or timestamp: seconds since 1970-01-01 00:00:00 UTC plus nanos, and the zone offset in
 * seconds of a value that carries one.
 */
public final class LongValue {

    private final long seconds;
    private final int nanos;
    private final int zone;

    public LongValue(long seconds, int nanos, int zone) {
        this.seconds = seconds;
        this.nanos = nanos;
        this.zone = zone;
    }

    public long getSeconds() {
        return seconds;
    }

    /** The seconds, as getSeconds. */
    public long asLong() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    public int getZone() {
        return zone;
    }

    /** The date part, yyyy-MM-dd, in the value's own zone. */
    public String asString() {
        return LocalDateTime.ofEpochSecond(seconds + zone, 0, ZoneOffset.UTC).toLocalDate().toString();
    }

    public String getTypeName() {
        return zone == 0 ? "TIMESTAMP" : "TIMESTAMP WITH TIME ZONE";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongValue && ((LongValue) o).seconds == seconds && ((LongValue) o).nanos == nanos
                && ((LongValue) o).zone == zone;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds) ^ nanos;
    }

    @Override
    public String toString() {
        return ValueFormatter.timestampToString(this);
    }
}
