package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** A FLOAT column value; the server-specific subclass reads it. */
public abstract class FloatValue extends BaseFloatValue {
    protected FloatValue(BaseConnection connection, int type) {
        super(connection, type);
    }
}
