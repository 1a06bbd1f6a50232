/*
 * Represents a boolean false column value that has no stored payload. JSON gets the literal false,
 * getData gets a boxed false, and the wire form is the tag byte '0'. ValueFactory keeps one
 * instance per name.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public class FalseValue extends Value implements TypedDataValue {

    FalseValue(String name) {
        super(name);
    }

    @Override
    public DataType getType() {
        return DataType.Boolean;
    }

    public Boolean getBooleanValue() {
        return false;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean inField) {
        if (inField) {
            appendKey(b);
        }
        b.append("false");

        return b;
    }

    @Override
    public String toString() {
        return _name + ":Boolean:" + "false";
    }

    /**
     * Only the tag byte is written and no value bytes follow, so the whole encoding is a single
     * byte.
     */
    public static final void writeFalse(ByteBuilder buf) {
        buf.writeByte((byte) '0');
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeFalse(buf);
    }

    @Override
    public Object getData() {
        return getBooleanValue();
    }
}
