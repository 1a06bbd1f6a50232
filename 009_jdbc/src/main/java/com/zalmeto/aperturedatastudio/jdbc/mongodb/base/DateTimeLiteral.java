package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/**
 * A {t '...'}, {d '...'} or {ts '...'} escape: its node type (8193 time, 8194 date, otherwise a
 * timestamp) and the literal text inside the quotes.
 */
public class DateTimeLiteral {
    private final int type;
    private final String text;

    public DateTimeLiteral(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getTimeString() {
        return text;
    }

    public String getDateString() {
        return text;
    }

    public String getTimestampString() {
        return text;
    }
}
