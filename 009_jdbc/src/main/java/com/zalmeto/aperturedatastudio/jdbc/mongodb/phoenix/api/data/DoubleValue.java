/*
 * Wraps a primitive double and renders it as a JSON number through StringBuilder's double
 * formatting, or as a binary node tagged 'f' followed by eight bytes.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public class DoubleValue extends Value implements TypedDataValue {

    private double doubleValue;

    DoubleValue(String name, double value) {
        super(name);
        doubleValue = value;
    }

    @Override
    public DataType getType() {
        return DataType.Double;
    }

    /**
     * Boxes the primitive on each call; getData returns this boxed Double.
     */
    public Double getDoubleValue() {
        return doubleValue;
    }

    @Override
    public StringBuilder appendJson(StringBuilder sb, boolean appendKey) {
        if (appendKey) {
            appendKey(sb);
        }
        sb.append(doubleValue);
        return sb;
    }

    @Override
    public String toString() {
        return _name + ":Double:" + doubleValue;
    }

    public static final void writeDouble(ByteBuilder b, double value) {
        b.writeByte((byte) 'f');  //  beginDoubleNode
        // doubleToRawLongBits keeps the exact bit pattern, including any NaN payload, so
        // longBitsToDouble can rebuild the same value bit for bit.
        b.writeLong(Double.doubleToRawLongBits(value));
    }

    @Override
    public void writeTo(ByteBuilder b) {
        writeDouble(b, doubleValue);
    }

    @Override
    public Object getData() {
        return getDoubleValue();
    }

}
