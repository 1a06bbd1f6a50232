/*
 * Holds a 32-bit integer column value; forceValue also uses it for SmallInt and TinyInt. It is
 * emitted as a bare JSON number, as a name:Integer:value debug string, or as an 'i' tag byte plus
 * the int.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public class IntegerValue extends Value implements TypedDataValue {
    private int intValue;

    IntegerValue(String name, Number value) {
        super(name);

        // Number.intValue narrows wider inputs with no range check: a Long of 4294967297 keeps
        // only its low 32 bits and becomes 1.
        this.intValue = value.intValue();
    }

    @Override
    public DataType getType() {
        return DataType.Integer;
    }

    public Integer getIntegerValue() {
        return intValue;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean inField) {
        if (inField) {
            appendKey(b);
        }
        b.append(intValue);

        return b;
    }

    @Override
    public String toString() {
        return _name + ":Integer:" + intValue;
    }

    public static final void writeInt(ByteBuilder buf, int value) {
        buf.writeByte((byte) 'i');
        buf.writeInt(value);
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeInt(buf, intValue);
    }

    @Override
    public Object getData() {
        return getIntegerValue();
    }
}
