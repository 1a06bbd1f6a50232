package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * A timestamp value as seconds and nanoseconds since the epoch with a zone offset in seconds
 * (HSQLDB's TimestampData).
 */
public class EpochTimestamp extends DateTimeValue {

    public EpochTimestamp(long seconds, int nanos, int zoneSeconds) {
        super(seconds, nanos, zoneSeconds);
    }

    /** The instant of the epoch milliseconds, in UTC. */
    public EpochTimestamp(long millis) {
        super(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000, 0);
    }
}
