package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ObjectValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryData;

/** The value holder of binary data (the engine gives BinaryValue) result columns. */
public class BinaryType extends ObjectValue implements ColumnType {

    BinaryType(BaseConnection connection) {
        super(DataValue.BYTES, null);
        this.connection = connection;
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value == null ? null : value instanceof BinaryData ? ((BinaryData) value).getBytes() : value);
    }

    @Override
    public DataValue copyValue() {
        BinaryType copy = new BinaryType(connection);
        copy.setValue(getObject());
        return copy;
    }
}
