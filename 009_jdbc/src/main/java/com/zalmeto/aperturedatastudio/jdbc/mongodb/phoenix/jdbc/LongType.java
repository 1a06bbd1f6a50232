package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ObjectValue;

/** The value holder of BIGINT result columns. */
public class LongType extends ObjectValue implements ColumnType {

    LongType(BaseConnection connection) {
        super(DataValue.LONG, null);
        this.connection = connection;
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value == null ? null : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value);
    }

    @Override
    public DataValue copyValue() {
        LongType copy = new LongType(connection);
        copy.setValue(getObject());
        return copy;
    }
}
