package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;


import java.sql.Types;

/**
 * A binary or bit-string type (HSQLDB's BinaryType and BitType): BINARY, VARBINARY, LONGVARBINARY,
 * BLOB, BIT and BIT VARYING with their length.
 */
public class BinaryType extends SqlTypes {

    public BinaryType(int typeCode, long length, int nativeTypeId) {
        super(toSqlTypeCode(typeCode), length, 0, nativeTypeId);
    }

    @Override
    public boolean isBinary() {
        return true;
    }

    @Override
    public String getTypeName() {
        switch (typeCode) {
            case SQL_BIT: return "BIT";
            case SQL_BIT_VARYING: return "BIT VARYING";
            case SQL_BINARY: return "BINARY";
            case Types.LONGVARBINARY: return "LONGVARBINARY";
            case SQL_BLOB: return "BLOB";
            default: return "VARBINARY";
        }
    }

    @Override
    public int getDisplaySize() {
        long size = typeCode == SQL_BIT || typeCode == SQL_BIT_VARYING ? precision : precision * 2;
        return size > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) size;
    }

    @Override
    public Object convert(Object session, Object value, SqlTypes from) {
        if (value == null || value instanceof BinaryValue) {
            return value;
        }
        if (value instanceof BinaryData) {
            return new BinaryValue(((BinaryData) value).getBytes(), false);
        }
        if (value instanceof byte[]) {
            return new BinaryValue((byte[]) value, true);
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BinaryValue.BIT_TRUE : BinaryValue.BIT_FALSE;
        }
        String s = value.toString().trim();
        if (s.length() % 2 != 0) {
            throw cannotConvert(value);
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw cannotConvert(value);
            }
            bytes[i] = (byte) (hi << 4 | lo);
        }
        return new BinaryValue(bytes, false);
    }
}
