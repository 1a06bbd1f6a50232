/*
 * Wraps a named 32-bit integer and reports the Integer column type. It renders the value as text,
 * as a debug string, or as a tag followed by the int through ByteBuilder.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class IntegerValue extends DataValue implements DataItem {

    private int value;

    /**
     * Takes any Number because ValueFactory routes Integer, SmallInt and TinyInt here. intValue()
     * narrows wider values, so a Long of 4294967297 is stored as 1.
     */
    IntegerValue(final String _name, final Number _value) {
        super(_name);
        value = _value.intValue();
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.Integer;
    }

    public Integer getInteger() {
        return value;
    }

    @Override
    public StringBuilder appendValue(final StringBuilder buffer, final boolean named) {
        if (named) {
            appendName(buffer);
        }
        buffer.append(value);
        return buffer;
    }

    @Override
    public String toString() {
        return _name + ":Integer:" + value;
    }

    /**
     * Static so a caller can encode a bare int with the same layout that writeTo uses.
     */
    public static final void encodeInteger(final ByteBuilder _buffer, final int _data) {
        // type tag for an integer
        _buffer.appendByte((byte) 105);
        _buffer.appendInt(_data);
    }

    @Override
    public void writeTo(final ByteBuilder _buffer) {
        encodeInteger(_buffer, value);
    }

    @Override
    public Object getData() {
        return getInteger();
    }

}
