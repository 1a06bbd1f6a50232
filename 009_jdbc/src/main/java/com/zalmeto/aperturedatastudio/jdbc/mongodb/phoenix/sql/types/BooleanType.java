package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;


import java.sql.Types;

/**
 * The BOOLEAN type.
 */
public class BooleanType extends SqlTypes {

    public BooleanType(int nativeTypeId) {
        super(Types.BOOLEAN, 0, 0, nativeTypeId);
    }

    @Override
    public boolean isBoolean() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "BOOLEAN";
    }

    @Override
    public int getDisplaySize() {
        return 5;
    }

    @Override
    public Object convert(Object session, Object value, SqlTypes from) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof BinaryData) {
            byte[] b = ((BinaryData) value).getBytes();
            return b.length > 0 && b[0] != 0;
        }
        if (value instanceof Number) {
            return toDecimal(value).signum() != 0;
        }
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (s.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        throw cannotConvert(value);
    }
}
