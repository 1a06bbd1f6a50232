package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** A DOUBLE column value; the server-specific subclass reads it. */
public abstract class DoubleValue extends BaseDoubleValue {
    protected DoubleValue(BaseConnection connection, int type) {
        super(connection, type);
    }
}
