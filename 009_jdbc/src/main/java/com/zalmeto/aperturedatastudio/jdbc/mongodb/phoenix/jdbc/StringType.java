package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ObjectValue;

/** The value holder of character data result columns. */
public class StringType extends ObjectValue implements ColumnType {

    StringType(BaseConnection connection) {
        super(DataValue.STRING, null);
        this.connection = connection;
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value == null ? null : value instanceof String ? value : value.toString());
    }

    @Override
    public DataValue copyValue() {
        StringType copy = new StringType(connection);
        copy.setValue(getObject());
        return copy;
    }
}
