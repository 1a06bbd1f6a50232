/*
 * Wraps a double column value, boxing it for getData and writing its exact bit pattern in the
 * binary encoding.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

/**
 * Holds information regarding a double/float data type.
 * 
 */
public class DoubleValue extends DataValue implements DataItem {
    private double number;

    DoubleValue(String name, double value) {
        super(name);
        this.number = value;
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.Double;
    }

    public Double getDouble() {
        return number;
    }

    @Override
    public StringBuilder appendValue(StringBuilder s, boolean addName) {
        if (addName) {
            appendName(s);
        }
        // StringBuilder.append(double) uses Double.toString, so 1e10 prints as 1.0E10 and the
        // output is not quoted.
        s.append(number);
        return s;
    }

    @Override
    public String toString() {
        return _name + ":Double:" + number;
    }

    public static final void writeDouble(ByteBuilder buf, double value) {
        buf.appendByte((byte) 102);
        // Raw bits keep the value exact, including the specific NaN bit pattern that
        // doubleToLongBits would collapse; 1.0 becomes 0x3FF0000000000000 after the marker byte.
        buf.appendLong(Double.doubleToRawLongBits(value));
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeDouble(buf, number);
    }

    @Override
    public Object getData() {
        return getDouble();
    }
}
