package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

import java.sql.Timestamp;

/**
 * A point in time: seconds since the epoch and nanoseconds within the second.
 */
public class TimestampValue {
    private final long seconds;
    private final int nanos;

    public TimestampValue(long seconds, int nanos) {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    /**
     * @return the milliseconds since the epoch
     */
    public long getTime() {
        return seconds * 1000 + nanos / 1000000;
    }

    public Timestamp toTimestamp() {
        Timestamp ts = new Timestamp(seconds * 1000);
        ts.setNanos(nanos);
        return ts;
    }

    @Override
    public String toString() {
        return toTimestamp().toString();
    }
}
