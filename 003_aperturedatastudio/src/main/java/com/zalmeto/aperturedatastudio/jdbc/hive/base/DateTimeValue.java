package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.Date;
import java.sql.Time;

/** The fields of a date, time or timestamp read from text, in the default time zone. */
public class DateTimeValue {
    public int year = 1970, month = 1, day = 1, hour, minute, second, nanos;

    /**
     * Parses "yyyy-mm-dd", "hh:mm:ss", "yyyy-mm-dd hh:mm:ss[.f...]" (a 'T' may separate date and
     * time). Throws IllegalArgumentException on any other text.
     */
    public static DateTimeValue parse(String text) {
        DateTimeValue v = new DateTimeValue();
        String s = text.trim();
        String time = null;
        int sep = s.indexOf(' ') >= 0 ? s.indexOf(' ') : s.indexOf('T');
        if (s.indexOf('-', 1) > 0) {
            String date = sep > 0 ? s.substring(0, sep) : s;
            time = sep > 0 ? s.substring(sep + 1).trim() : null;
            String[] p = date.split("-");
            if (p.length != 3) throw new IllegalArgumentException(text);
            v.year = Integer.parseInt(p[0]);
            v.month = Integer.parseInt(p[1]);
            v.day = Integer.parseInt(p[2]);
        } else {
            time = s;
        }
        if (time != null && !time.isEmpty()) {
            int dot = time.indexOf('.');
            String hms = dot >= 0 ? time.substring(0, dot) : time;
            String[] p = hms.split(":");
            if (p.length < 2) throw new IllegalArgumentException(text);
            v.hour = Integer.parseInt(p[0]);
            v.minute = Integer.parseInt(p[1]);
            v.second = p.length > 2 ? Integer.parseInt(p[2]) : 0;
            if (dot >= 0) {
                String f = (time.substring(dot + 1) + "000000000").substring(0, 9);
                v.nanos = Integer.parseInt(f);
            }
        }
        return v;
    }

    public static DateTimeValue parse(String text, BaseConnection connection) {
        return parse(text);
    }

    public static DateTimeValue valueOf(String text, BaseConnection connection) {
        return parse(text);
    }

    /** A JDBC escape literal such as {ts '...'}, {d '...'} or {t '...'}, or plain text. */
    public static DateTimeValue parseLiteral(String text) {
        String s = text.trim();
        if (s.startsWith("{") && s.endsWith("}")) {
            int q1 = s.indexOf('\'');
            int q2 = s.lastIndexOf('\'');
            if (q1 >= 0 && q2 > q1) s = s.substring(q1 + 1, q2);
        }
        return parse(s);
    }

    @SuppressWarnings("deprecation")
    public Date toDate() { return new Date(year - 1900, month - 1, day); }

    @SuppressWarnings("deprecation")
    public Time toTime() { return new Time(hour, minute, second); }

    @SuppressWarnings("deprecation")
    public DriverTimestamp toTimestamp() {
        DriverTimestamp t = new DriverTimestamp(new java.util.Date(year - 1900, month - 1, day, hour, minute, second).getTime());
        t.setNanos(nanos);
        return t;
    }
}
