package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * A timestamp value of a bulk-loaded row: seconds since the epoch, nanoseconds and the zone offset
 * in seconds (HSQLDB's TimestampData).
 */
public class TimestampValue extends DateTimeValue {

    /** Whole seconds since the epoch, in UTC. */
    public TimestampValue(long seconds) {
        super(seconds);
    }

    public TimestampValue(long seconds, int nanos, int zoneSeconds) {
        super(seconds, nanos, zoneSeconds);
    }
}
