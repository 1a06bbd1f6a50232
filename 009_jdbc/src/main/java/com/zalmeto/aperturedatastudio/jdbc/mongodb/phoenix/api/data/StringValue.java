/*
 * Wraps a string and renders it as an escaped JSON string or as a binary node tagged 's'; toString
 * encloses the text in guillemets.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public class StringValue extends Value implements TypedDataValue<String> {

    private String text;

    StringValue(String name, String value) {
        super(name);
        text = value;
    }

    @Override
    public DataType getType() {
        return DataType.VarChar;
    }

    @Override
    public String getData() {
        return text;
    }

    @Override
    public StringBuilder appendJson(StringBuilder sb, boolean appendKey) {
        if (appendKey) {
            appendKey(sb);
        }
        // appendQuoted escapes quotes, backslashes and control characters, so a"b becomes "a\"b".
        appendQuoted(sb, text);
        return sb;
    }

    @Override
    public String toString() {
        return _name + ":VarChar:" + "\u00AB" + text + "\u00BB";
    }

    public static final void writeString(ByteBuilder b, String text) {
        b.writeByte((byte) 's');  //  beginStringNode
        // The count is text.length(), which counts UTF-16 code units rather than bytes; "héllo"
        // writes 5.
        b.writeInt(text.length());
        b.writeString(text);
    }

    @Override
    public void writeTo(ByteBuilder b) {
        writeString(b, text);
    }
}
