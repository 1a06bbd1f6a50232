/*
 * Wraps a BigDecimal column value and renders it in plain notation, both as text and in the binary
 * encoding, so no exponent form appears in either output.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

import java.math.BigDecimal;

/**
 * Holds information regarding a DECIMAL data type.
 * 
 */
public class DecimalValue extends DataValue implements DataItem {
    private BigDecimal decimal;

    DecimalValue(String name, BigDecimal decimal) {
        super(name);
        this.decimal = decimal;
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.Decimal;
    }

    public BigDecimal getDecimal() {
        return decimal;
    }

    @Override
    public StringBuilder appendValue(StringBuilder s, boolean addName) {
        if (addName) {
            appendName(s);
        }
        // toPlainString avoids exponent form, so BigDecimal 1E+3 appends 1000, not 1E+3, and the
        // value is left unquoted like a number.
        s.append(decimal.toPlainString());
        return s;
    }

    @Override
    public String toString() {
        return _name + ":Decimal:" + decimal.toPlainString();
    }

    public static final void writeDecimal(ByteBuilder buf, BigDecimal value) {
        // Encoding is a marker byte, the character count of the plain string, then its text; for
        // 12.50 that is length 5 followed by 12.50, with the scale kept.
        buf.appendByte((byte) 110);
        String number = value.toPlainString();
        buf.appendInt(number.length());
        buf.appendText(number);
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeDecimal(buf, decimal);
    }

    @Override
    public Object getData() {
        return getDecimal();
    }
}
