package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A long value. */
public abstract class BaseLongValue extends BaseValue {
    public long longValue;

    protected BaseLongValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : Long.toString(longValue);
    }

    @Override
    public Object getObject(BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : longValue;
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException {
        return isNull() ? 0 : longValue;
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException {
        return isNull() ? 0 : (double) longValue;
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : BigDecimal.valueOf(longValue);
    }

    @Override
    protected void copyFrom(CommandHandler other) throws SQLException {
        super.copyFrom(other);
        if (other instanceof BaseLongValue) this.longValue = ((BaseLongValue) other).longValue;
    }
}
