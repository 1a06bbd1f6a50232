package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * A DATE value: a timestamp whose time of day is midnight.
 */
public class DateTimeValue extends TimestampValue {

    public DateTimeValue(long seconds) {
        super(seconds);
    }

    public DateTimeValue(long seconds, int nanos, int zoneSeconds) {
        super(seconds, nanos, zoneSeconds);
    }
}
