package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A int value. */
public abstract class BaseIntegerValue extends BaseValue {
    public int intValue;

    protected BaseIntegerValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    /** ColumnTypeResultSet rewrites a server size in place (COLUMN_SIZE of timestamp and string). */
    @Override
    public void setInt(int value) {
        intValue = value;
        isNull = false;
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : Integer.toString(intValue);
    }

    @Override
    public Object getObject(BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : intValue;
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException {
        return isNull() ? 0 : (long) intValue;
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException {
        return isNull() ? 0 : (double) intValue;
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : BigDecimal.valueOf(intValue);
    }

    @Override
    protected void copyFrom(CommandHandler other) throws SQLException {
        super.copyFrom(other);
        if (other instanceof BaseIntegerValue) this.intValue = ((BaseIntegerValue) other).intValue;
    }
}
