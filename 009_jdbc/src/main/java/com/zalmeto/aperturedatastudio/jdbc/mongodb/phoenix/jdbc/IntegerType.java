package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ObjectValue;

/** The value holder of TINYINT, SMALLINT and INTEGER result columns. */
public class IntegerType extends ObjectValue implements ColumnType {

    IntegerType(BaseConnection connection) {
        super(DataValue.INT, null);
        this.connection = connection;
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value == null ? null : value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value);
    }

    @Override
    public DataValue copyValue() {
        IntegerType copy = new IntegerType(connection);
        copy.setValue(getObject());
        return copy;
    }
}
