package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** A INTEGER column value; the server-specific subclass reads it. */
public abstract class IntegerValue extends BaseIntegerValue {
    protected IntegerValue(BaseConnection connection, int type) {
        super(connection, type);
    }
}
