package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** A LONG column value; the server-specific subclass reads it. */
public abstract class LongValue extends BaseLongValue {
    protected LongValue(BaseConnection connection, int type) {
        super(connection, type);
    }
}
