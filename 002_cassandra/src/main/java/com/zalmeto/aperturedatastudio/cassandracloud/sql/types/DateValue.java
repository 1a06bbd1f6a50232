package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

/**
 * A date, held as the seconds since the epoch of its local midnight.
 */
public class DateValue {
    private final long seconds;

    public DateValue(long seconds) {
        this.seconds = seconds;
    }

    public java.sql.Date toDate() {
        return new java.sql.Date(seconds * 1000);
    }

    @Override
    public String toString() {
        return toDate().toString();
    }
}
