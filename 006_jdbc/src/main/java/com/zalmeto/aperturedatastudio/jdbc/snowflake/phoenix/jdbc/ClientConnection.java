package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import java.util.Calendar;

/** The phoenix side of a JDBC connection: the calendar its date and time values convert with. */
public class ClientConnection {

    private final Calendar calendar = Calendar.getInstance();

    public Calendar getCalendar() {
        return calendar;
    }
}
