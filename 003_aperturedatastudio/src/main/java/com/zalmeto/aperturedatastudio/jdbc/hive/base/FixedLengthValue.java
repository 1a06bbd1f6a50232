package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** A value of fixed size held as its bytes, such as a timestamp in text form. */
public abstract class FixedLengthValue extends ValueHolder {
    protected FixedLengthValue(BaseConnection connection, int type, int max) {
        super(connection, type, max);
    }
}
