/*
 * Holds a nullable BOOLEAN column value and converts it to string, Boolean, boolean, long or
 * double. Each getter returns null, false or zero when isNull is set.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;

/** A BOOLEAN value; rawValue is the byte the server sent when it sends one. */
public abstract class BooleanValue extends BaseValue {
    public boolean boolValue;
    public byte rawValue;

    protected BooleanValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    /**
     * True when either field is set, so a raw byte of 2 reads as true even if boolValue is false.
     */
    private boolean value() { return boolValue || rawValue != 0; }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        return isNull ? null : (value() ? "true" : "false");
    }

    @Override
    public Object getObject(BaseExceptions exceptions) throws SQLException {
        return isNull ? null : Boolean.valueOf(value());
    }

    @Override
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException { return !isNull && value(); }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException { return getBoolean(exceptions) ? 1 : 0; }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException { return getLong(exceptions); }

    @Override
    protected void copyFrom(CommandHandler other) throws SQLException {
        super.copyFrom(other);
        // Other handler types copy only the base state and leave both fields unchanged.
        if (other instanceof BooleanValue) {
            this.boolValue = ((BooleanValue) other).boolValue;
            this.rawValue = ((BooleanValue) other).rawValue;
        }
    }
}
