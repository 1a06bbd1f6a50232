/*
 * Wraps a named 64-bit integer value and reports it as the BigInt column type. It can render the
 * value as text into a StringBuilder, as a debug string, or as a tag plus the long through
 * ByteBuilder.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class BigIntValue extends DataValue implements DataItem {

    private long data;

    BigIntValue(final String _name, final long _data) {
        super(_name);
        data = _data;
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.BigInt;
    }


    public Long getLongValue() {
        return data;
    }

    /**
     * Writes the name prefix only when named is true, then the decimal digits, and returns the
     * same buffer so calls can be chained.
     */
    @Override
    public StringBuilder appendValue(final StringBuilder _buffer, final boolean named) {
        if (named) {
            appendName(_buffer);
        }
        _buffer.append(data);
        return _buffer;
    }

    @Override
    public String toString() {
        return _name + ":BigInt:" + data;
    }

    /**
     * Static so a caller holding a bare long can emit the same tag-plus-value layout that writeTo
     * produces.
     */
    public static final void encodeBigInt(final ByteBuilder buf, final long _data) {
        // type tag for a long
        buf.appendByte((byte) 108);
        buf.appendLong(_data);

    }

    @Override
    public void writeTo(final ByteBuilder buf) {
        encodeBigInt(buf, data);
    }
    @Override
    public Object getData(){return getLongValue();}
}
