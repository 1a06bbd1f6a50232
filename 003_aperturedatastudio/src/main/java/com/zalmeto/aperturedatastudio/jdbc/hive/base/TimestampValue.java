package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** A TIMESTAMP value held as its text bytes. */
public abstract class TimestampValue extends ValueHolder {
    protected TimestampValue(BaseConnection connection, int type, int max) {
        super(connection, type, max);
    }
}
