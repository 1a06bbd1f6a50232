/*
 * Holds a double column value plus a subType code. The code is copied, cloned and serialised with
 * the value, and a subType of 7 makes getString print float-precision text.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DataReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DataWriter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DoubleBaseData;

import java.sql.SQLException;

public class DoubleValue extends DoubleBaseData implements ValueSetter {
    public int subType;
    public DoubleValue(BaseConnection connection, int theSubType) {
        super(connection, TYPE_DOUBLE);
        subType = theSubType;
    }

    /**
     * Overloads copyFrom(BaseData) rather than overriding it, so it runs only when the argument's
     * static type is DoubleValue.
     */
    public void copyFrom(DoubleValue from) throws SQLException {
        super.copyFrom(from);
        subType = from.subType;
    }

    @Override
    public BaseData cloneData() throws SQLException {
        DoubleValue data = new DoubleValue(connection, subType);
        data.isNull = isNull;
        data.doubleValue = doubleValue;
        return data;
    }

    @Override
    public void writeTo(DataWriter writer) throws SQLException {
        // The subType is written even for NULL values, so readFrom always reads it straight after
        // the null flag.
        writer.writeBoolean(isNull);
        writer.writeInt(subType);
        if (!isNull)
            writer.writeDouble(doubleValue);
    }

    @Override
    public void readFrom(DataReader reader) throws SQLException {
        isNull = reader.readBoolean();
        subType = reader.readInt();
        if (!isNull) {
            doubleValue = reader.readDouble();
        }
        // Drops the cached conversion so later reads reflect the value just read.
        hasCachedValue = false;
        cachedValue = null;
    }

    @Override
    public void setValue(Object value) throws SQLException {
        setObject(TYPE_DOUBLE, value);
    }

    @Override
    public String getString(int length, BaseExceptions exception) throws SQLException {
        if (isNull) return null;
        // Narrows to float first, so 1.0/3 prints as 0.33333334 rather than 0.3333333333333333.
        if (subType == 7)
            return String.valueOf((float) doubleValue);
        return super.getString(length, exception);
    }
}
