package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ObjectValue;

/** The value holder of BOOLEAN result columns. */
public class BooleanType extends ObjectValue implements ColumnType {

    BooleanType(BaseConnection connection) {
        super(DataValue.BOOLEAN, null);
        this.connection = connection;
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value == null ? null : value);
    }

    @Override
    public DataValue copyValue() {
        BooleanType copy = new BooleanType(connection);
        copy.setValue(getObject());
        return copy;
    }
}
