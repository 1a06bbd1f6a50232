package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A double value. */
public abstract class BaseDoubleValue extends BaseValue {
    public double doubleValue;

    protected BaseDoubleValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : Double.toString(doubleValue);
    }

    @Override
    public Object getObject(BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : doubleValue;
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException {
        return isNull() ? 0 : (long) doubleValue;
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException {
        return isNull() ? 0 : doubleValue;
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : BigDecimal.valueOf(doubleValue);
    }

    @Override
    protected void copyFrom(CommandHandler other) throws SQLException {
        super.copyFrom(other);
        if (other instanceof BaseDoubleValue) this.doubleValue = ((BaseDoubleValue) other).doubleValue;
    }
}
