package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A byte value. */
public abstract class BaseByteValue extends BaseValue {
    public byte byteValue;

    protected BaseByteValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : Byte.toString(byteValue);
    }

    @Override
    public Object getObject(BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : byteValue;
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException {
        return isNull() ? 0 : (long) byteValue;
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException {
        return isNull() ? 0 : (double) byteValue;
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : BigDecimal.valueOf(byteValue);
    }

    @Override
    protected void copyFrom(CommandHandler other) throws SQLException {
        super.copyFrom(other);
        if (other instanceof BaseByteValue) this.byteValue = ((BaseByteValue) other).byteValue;
    }
}
