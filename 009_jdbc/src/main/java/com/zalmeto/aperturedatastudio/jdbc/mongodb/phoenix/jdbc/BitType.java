package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ObjectValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryData;

/** The value holder of a BIT (the engine gives a one-bit BinaryValue or a Boolean) result columns. */
public class BitType extends ObjectValue implements ColumnType {

    BitType(BaseConnection connection) {
        super(DataValue.BOOLEAN, null);
        this.connection = connection;
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value == null ? null : value instanceof BinaryData ? Boolean.valueOf(((BinaryData) value).getBytes().length > 0 && (((BinaryData) value).getBytes()[0] & 0x80) != 0) : value);
    }

    @Override
    public DataValue copyValue() {
        BitType copy = new BitType(connection);
        copy.setValue(getObject());
        return copy;
    }
}
