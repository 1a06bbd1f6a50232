package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** A SHORT column value; the server-specific subclass reads it. */
public abstract class ShortValue extends BaseShortValue {
    protected ShortValue(BaseConnection connection, int type) {
        super(connection, type);
    }
}
