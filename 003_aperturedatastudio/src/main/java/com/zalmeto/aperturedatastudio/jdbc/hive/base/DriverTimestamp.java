package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.Timestamp;

/** A timestamp parsed from the server's text form "yyyy-mm-dd[ hh:mm:ss[.f...]]". */
public class DriverTimestamp extends Timestamp {
    public DriverTimestamp(long millis) {
        super(millis);
    }

    public static DriverTimestamp parse(String text, BaseConnection connection) {
        DateTimeValue v = DateTimeValue.parse(text, connection);
        return v.toTimestamp();
    }
}
