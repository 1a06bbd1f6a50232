package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ObjectValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.sql.Timestamp;

/**
 * The value holder of TIMESTAMP result columns: the engine's epoch seconds and nanoseconds, with
 * the fraction cut to the column's scale (digits after the second).
 */
public class TimestampType extends ObjectValue implements ColumnType {
    private final int scale;

    TimestampType(BaseConnection connection, int scale) {
        super(DataValue.TIMESTAMP, null);
        this.connection = connection;
        this.scale = scale;
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof TimestampValue) {
            TimestampValue t = (TimestampValue) value;
            Timestamp ts = new Timestamp(t.getSeconds() * 1000L);
            int unit = (int) Math.pow(10, 9 - Math.max(0, Math.min(9, scale)));
            ts.setNanos(t.getNanos() / unit * unit);
            value = ts;
        }
        super.setValue(value);
    }

    @Override
    public DataValue copyValue() {
        TimestampType copy = new TimestampType(connection, scale);
        copy.setValue(getObject());
        return copy;
    }
}
