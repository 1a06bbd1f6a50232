/*
 * Holds one 64-bit integer column value and writes it three ways. In JSON it is a bare number,
 * with its key first when inField is set. As a debug string it is name:BigInt:value. On the wire
 * it is an 'l' tag byte followed by the long.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public class BigIntValue extends Value implements TypedDataValue {
    private long value;

    BigIntValue(String name, long value) {
        super(name);

        this.value = value;
    }

    @Override
    public DataType getType() {
        return DataType.BigInt;
    }

    public Long getBigIntValue() {
        return value;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean inField) {
        if (inField) {
            appendKey(b);
        }
        b.append(value);

        return b;
    }

    @Override
    public String toString() {
        return _name + ":BigInt:" + value;
    }

    /**
     * Static, so callers can emit a long without building a BigIntValue; writeTo delegates here,
     * so both paths produce the same tag and layout.
     */
    public static final void writeLong(ByteBuilder buf, long value) {
        buf.writeByte((byte) 'l');
        buf.writeLong(value);
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeLong(buf, value);
    }

    @Override
    public Object getData() {
        return getBigIntValue();
    }
}
