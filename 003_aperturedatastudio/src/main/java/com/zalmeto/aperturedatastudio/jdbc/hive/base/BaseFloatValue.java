package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/** A float value. */
public abstract class BaseFloatValue extends BaseValue {
    public float floatValue;

    protected BaseFloatValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : Float.toString(floatValue);
    }

    @Override
    public Object getObject(BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : floatValue;
    }

    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException {
        return isNull() ? 0 : (long) floatValue;
    }

    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException {
        return isNull() ? 0 : (double) floatValue;
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : new BigDecimal(Float.toString(floatValue));
    }

    @Override
    protected void copyFrom(CommandHandler other) throws SQLException {
        super.copyFrom(other);
        if (other instanceof BaseFloatValue) this.floatValue = ((BaseFloatValue) other).floatValue;
    }
}
