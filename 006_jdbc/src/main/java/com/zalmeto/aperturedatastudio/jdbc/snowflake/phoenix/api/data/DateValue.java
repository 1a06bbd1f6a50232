package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;

/**
 * Holds information regarding a DATE data type.
 * 
 */
public class DateValue extends DataValue implements DataItem {
    private LongSeconds date;

    DateValue(String name, LongSeconds value) {
        super(name);
        this.date = value;
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.Date;
    }

    public LongSeconds getDate() {
        return date;
    }

    @Override
    public StringBuilder appendValue(StringBuilder s, boolean addName) {
        if (addName) {
            appendName(s);
        }
        s.append('"').append(date.describe()).append('"');
        return s;
    }

    @Override
    public String toString() {
        return _name + ":Date:" + date;
    }

    /** Writes the date as a count of days. */
    public static final void writeDate(ByteBuilder buf, LongSeconds value) {
        // Writes one marker byte, then the day count as an int.
        buf.appendByte((byte) 100);
        // Floor division rounds toward negative infinity. For example, 172800 seconds gives day 2, and -1
        // second gives day -1, not 0.
        buf.appendInt((int) Math.floorDiv(value.getSeconds(), 86400L));
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeDate(buf, date);
    }

    @Override
    public Object getData() {
        return getDate();
    }

}
