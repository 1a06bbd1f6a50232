package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/** A {t ...}, {d ...} or {ts ...} escape: its type code (8193 time, 8194 date, else timestamp) and its text. */
public class TemporalLiteral {

    private final int literalType;
    private final String text;

    public TemporalLiteral(int literalType, String text) {
        this.literalType = literalType;
        this.text = text.trim();
    }

    public int getLiteralType() {
        return literalType;
    }

    public Time getTime() {
        return Time.valueOf(text);
    }

    public Date getDate() {
        return Date.valueOf(text);
    }

    public Timestamp getTimestamp() {
        return Timestamp.valueOf(text);
    }
}
