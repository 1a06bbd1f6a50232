package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * A time of day as the driver's accessors hold it: seconds, nanoseconds and the zone offset in
 * seconds.
 */
public class PhoenixTime {

    private final int seconds;
    private final int nanos;
    private final int offset;

    public PhoenixTime(int seconds, int nanos) {
        this(seconds, nanos, 0);
    }

    public PhoenixTime(int seconds, int nanos, int offset) {
        this.seconds = seconds;
        this.nanos = nanos;
        this.offset = offset;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    public int getOffset() {
        return offset;
    }
}
