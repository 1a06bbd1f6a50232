package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ObjectValue;

import java.sql.Types;

/** The value holder of FLOAT, REAL and DOUBLE result columns (REAL answers Float, the others Double). */
public class DoubleType extends ObjectValue implements ColumnType {
    private final int columnType;

    DoubleType(BaseConnection connection, int columnType) {
        super(columnType == Types.REAL ? DataValue.FLOAT : DataValue.DOUBLE, null);
        this.connection = connection;
        this.columnType = columnType;
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof Number) {
            value = columnType == Types.REAL ? (Object) ((Number) value).floatValue() : (Object) ((Number) value).doubleValue();
        }
        super.setValue(value);
    }

    @Override
    public DataValue copyValue() {
        DoubleType copy = new DoubleType(connection, columnType);
        copy.setValue(getObject());
        return copy;
    }
}
