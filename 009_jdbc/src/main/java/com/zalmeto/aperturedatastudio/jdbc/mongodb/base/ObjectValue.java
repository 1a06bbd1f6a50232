package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/** A value held as its Java object (Boolean, Number, String, byte[], a date or time, ...). */
public class ObjectValue extends DataValue {
    private Object value;

    public ObjectValue(int kind, Object value) {
        sqlType = kind;
        this.value = value;
        isNull = value == null;
    }

    @Override
    public Object getObject() {
        return isNull ? null : value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
        isNull = value == null;
    }

    @Override
    public DataValue copyValue() {
        ObjectValue copy = new ObjectValue(sqlType, value);
        copy.connection = connection;
        return copy;
    }

    @Override
    public void copyFrom(DataValue source) throws SQLException {
        super.copyFrom(source);
        value = source.getObject();
    }
}
