/*
 * Wraps text that is already JSON and splices it into output as is, without quotes or escaping, so
 * the text must be valid JSON itself. On the wire it writes an 's' tag, the string's char count
 * and then the text. toString brackets the text with « » for debugging.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public class JsonValue extends Value implements TypedDataValue<String> {
    private String value;

    JsonValue(String name, String value) {
        super(name);

        this.value = value;
    }

    @Override
    public DataType getType() {
        return DataType.JSON;
    }

    @Override
    public String getData() {
        return value;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean inField) {
        // With an empty name there is no key to write, so a nameless value inside a field emits
        // only the raw JSON text.
        if (inField && !StringUtils.isEmpty(_name)) {
            appendKey(b);
        }
        b.append(value);

        return b;
    }

    @Override
    public String toString() {
        return _name + ":Raw:«" + value + "»";
    }

    public static final void writeJson(ByteBuilder buf, String value) {
        buf.writeByte((byte) 's');
        buf.writeInt(value.length());
        buf.writeString(value);
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeJson(buf, value);
    }
}
