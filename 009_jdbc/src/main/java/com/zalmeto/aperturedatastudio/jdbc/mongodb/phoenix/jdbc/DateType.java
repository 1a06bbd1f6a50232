package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ObjectValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.sql.Date;
import java.util.Calendar;

/**
 * The value holder of DATE result columns. The engine's date is the day's wall-clock start in
 * seconds; it becomes that day in the connection's calendar.
 */
public class DateType extends ObjectValue implements ColumnType {

    DateType(BaseConnection connection) {
        super(DataValue.DATE, null);
        this.connection = connection;
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof TimestampValue) {
            TimestampValue t = (TimestampValue) value;
            long millis = t.getSeconds() * 1000L + t.getNanos() / 1000000;
            Calendar calendar = ((BasePhoenixConnection) connection.impl).getCalendar();
            value = new Date(millis - calendar.getTimeZone().getOffset(millis));
        }
        super.setValue(value);
    }

    @Override
    public DataValue copyValue() {
        DateType copy = new DateType(connection);
        copy.setValue(getObject());
        return copy;
    }
}
