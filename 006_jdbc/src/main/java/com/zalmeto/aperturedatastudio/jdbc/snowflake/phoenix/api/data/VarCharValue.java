/*
 * Wraps a string column value: appendValue writes it as a quoted, escaped string, toString marks
 * it with guillemets for reading, and writeTo emits marker, length and text.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class VarCharValue extends DataValue implements DataItem<String> {
    private String data;

    VarCharValue(String name, String value) {
        super(name);
        this.data = value;
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.VarChar;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public StringBuilder appendValue(StringBuilder s, boolean addName) {
        if (addName) {
            appendName(s);
        }
        // appendQuoted escapes quotes, backslashes and control characters, so a"b is written as
        // "a\"b".
        appendQuoted(s, data);
        return s;
    }

    @Override
    public String toString() {
        return _name + ":VarChar:«" + data + '»';
    }

    public static final void writeString(ByteBuilder buf, String data) {
        buf.appendByte((byte) 115);
        // The length is the String's UTF-16 unit count, not a byte count, so é counts as 1.
        buf.appendInt(data.length());
        buf.appendText(data);
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeString(buf, data);
    }
}
