/*
 * Pairs a DataType with an arbitrary payload, so one class carries many scalar kinds. The
 * DataType's type code decides the JSON form, and binary serialization is not supported.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryData;

public class TypedValue<T> extends Value implements TypedDataValue<T> {

    private DataType type;
    private T data;

    TypedValue(String name, DataType type, T data) {
        super(name);

        this.data = data;
        this.type = type;
    }

    @Override
    public DataType getType() {
        return type;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public StringBuilder appendJson(StringBuilder sb, boolean appendName) {
        if (appendName) {
            appendKey(sb);
        }

        // Null data becomes JSON null whatever the declared type, before the switch could
        // dereference it.
        if (data == null) {
            sb.append("null");
            return sb;
        }

        // For example, a 'c' value hi becomes "hi" (escaped by appendQuoted), while any other
        // code, such as a number 42, appends toString unquoted as 42.
        switch (type.getTypeCode()) {
            case 'c':
                // string
                appendQuoted(sb, data.toString());
                break;

            case 'x':
                // binary (byte array)
                byte[] bytes = ((BinaryData) data).getBytes();
                sb.append('"')
                        .append(Base64Codec.encode(bytes))
                        .append('"');
                break;

            default:
                sb.append(data.toString());
                break;
        }

        return sb;
    }

    @Override
    public String toString() {
        // The « » marks delimit the data, so empty or padded strings stay visible.
        return _name + ":" + type.name() + ":\u00AB" + data + '\u00BB';
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        throw new UnsupportedOperationException("serialize");
    }
}
