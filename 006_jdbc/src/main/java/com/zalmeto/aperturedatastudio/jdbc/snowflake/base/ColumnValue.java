package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLException;

/**
 * A value of a result column that takes its value as an object (setValue), copies itself and
 * gives its text through toText.
 */
public abstract class ColumnValue extends BaseData {

    /** A new value of the same kind and connection. */
    public abstract ColumnValue copy() throws SQLException;

    /** Sets the value; null makes it SQL NULL. */
    public abstract void setValue(Object value) throws SQLException;

    /** The text of the value, cut to maxLength characters unless that is -1; null for NULL. */
    public abstract String toText(int maxLength, BaseExceptions exceptions) throws SQLException;

    /** Takes the null state of the source; the subclass then takes its value. */
    public void copyFrom(ColumnValue source) throws SQLException {
        super.copyFrom(source);
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
        return toText(maxLength, exceptions);
    }
}
