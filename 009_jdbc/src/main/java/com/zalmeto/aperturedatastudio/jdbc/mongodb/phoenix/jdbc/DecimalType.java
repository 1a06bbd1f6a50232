package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ObjectValue;
import java.math.BigDecimal;

/** The value holder of NUMERIC and DECIMAL result columns. */
public class DecimalType extends ObjectValue implements ColumnType {

    DecimalType(BaseConnection connection) {
        super(DataValue.DECIMAL, null);
        this.connection = connection;
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value == null ? null : value instanceof BigDecimal ? value : value instanceof Number ? new BigDecimal(value.toString()) : value);
    }

    @Override
    public DataValue copyValue() {
        DecimalType copy = new DecimalType(connection);
        copy.setValue(getObject());
        return copy;
    }
}
