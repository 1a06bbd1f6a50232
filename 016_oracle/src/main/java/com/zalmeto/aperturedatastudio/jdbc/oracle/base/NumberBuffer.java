package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.time.LocalDateTime;

/**
 * The fields of a date-time value, as they are encoded on the wire.
 */
public class NumberBuffer {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int nanos;

    public NumberBuffer(LocalDateTime t) {
        year = t.getYear();
        month = t.getMonthValue();
        day = t.getDayOfMonth();
        hour = t.getHour();
        minute = t.getMinute();
        second = t.getSecond();
        nanos = t.getNano();
    }

    public int getNanos() {
        return nanos;
    }

    public LocalDateTime toLocalDateTime() {
        return LocalDateTime.of(year, month, day, hour, minute, second, nanos);
    }
}
