/*
 * Keeps a GUID column value in its text form and converts it only when serialized. JSON output
 * quotes the string as given, and getData returns that string. writeTo parses it into a UUID and
 * writes a 'g' tag followed by 16 bytes.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.UuidUtil;

import java.util.UUID;

public class GuidValue extends Value implements TypedDataValue<String> {
    private String value;

    GuidValue(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public DataType getType() {
        return DataType.GUID;
    }

    @Override
    public String getData() {
        return value;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean inField) {
        if (inField) {
            appendKey(b);
        }
        b.append('"').append(value).append('"');

        return b;
    }

    @Override
    public String toString() {
        return _name + ":GUID:" + value;
    }

    public static final void writeGuid(ByteBuilder buf, byte[] value) {
        buf.writeByte((byte) 'g');
        buf.writeBytes(value, 0, 16);
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        // UUID.fromString throws IllegalArgumentException when the stored text is not a UUID, so
        // malformed text fails here and not at construction, which does no check.
        writeGuid(buf, UuidUtil.toBytes(UUID.fromString(value)));
    }
}
