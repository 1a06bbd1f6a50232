package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.sql.Timestamp;

/**
 * Converts instants to the values of the system tables.
 */
public class DateTimeConverter {

    public static Timestamp convert(long millis) {
        return new Timestamp(millis);
    }
}
