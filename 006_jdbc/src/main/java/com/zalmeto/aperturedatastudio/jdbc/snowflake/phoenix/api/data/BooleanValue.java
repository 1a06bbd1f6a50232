/*
 * Represents a named boolean whose value is fixed at false. Every accessor, text form, debug
 * string and binary encoding yields false, and ValueFactory hands out BooleanData for true
 * instead.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class BooleanValue extends DataValue implements DataItem {

    /**
     * Package-private, so instances come from ValueFactory, which caches one per name and shares
     * it among callers.
     */
    BooleanValue(final String _name) {
        super(_name);
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.Boolean;
    }

    public Boolean getBoolean() {
        return false;
    }

    @Override
    public StringBuilder appendValue(final StringBuilder buffer, final boolean named) {
        if (named) {
            appendName(buffer);
        }
        buffer.append("false");
        return buffer;
    }

    @Override
    public String toString() {
        return _name + ":Boolean:" + "false";
    }

    /**
     * Writes only the tag byte, with no payload after it.
     */
    public static final void encodeFalse(final ByteBuilder _buffer) {
        // type tag for a false value
        _buffer.appendByte((byte) 48);
    }

    @Override
    public void writeTo(final ByteBuilder _buffer) {
        encodeFalse(_buffer);
    }

    @Override
    public Object getData() {
        return getBoolean();
    }

}
