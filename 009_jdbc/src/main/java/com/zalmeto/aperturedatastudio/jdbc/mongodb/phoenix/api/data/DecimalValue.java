/*
 * Wraps a BigDecimal and renders it as a bare JSON number or as a binary node tagged 'n'. Both
 * forms use toPlainString, so no exponent notation appears; for example 1E+3 prints as 1000.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

import java.math.BigDecimal;

public class DecimalValue extends Value implements TypedDataValue {

    private BigDecimal decimalValue;

    DecimalValue(String name, BigDecimal value) {
        super(name);
        decimalValue = value;
    }

    @Override
    public DataType getType() {
        return DataType.Decimal;
    }

    public BigDecimal getDecimalValue() {
        return decimalValue;
    }

    @Override
    public StringBuilder appendJson(StringBuilder sb, boolean appendKey) {
        if (appendKey) {
            appendKey(sb);
        }
        // toPlainString keeps the scale's trailing zeros, so 12.50 stays 12.50.
        sb.append(decimalValue.toPlainString());
        return sb;
    }

    @Override
    public String toString() {
        return _name + ":Decimal:" + decimalValue.toPlainString();
    }

    public static final void writeDecimal(ByteBuilder b, BigDecimal decimal) {
        b.writeByte((byte) 'n');  //  beginDecimalNode
        // The node carries text rather than bits: the value of text.length(), then the characters,
        // so 12.50 writes 5 followed by "12.50".
        String text = decimal.toPlainString();
        b.writeInt(text.length());
        b.writeString(text);
    }

    @Override
    public void writeTo(ByteBuilder b) {
        writeDecimal(b, decimalValue);
    }

    @Override
    public Object getData() {
        return getDecimalValue();
    }

}
