package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import com.zalmeto.aperturedatastudio.jdbc.hive.util.BufferedByteStream;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;

import java.sql.SQLException;

/** A binary value held in a byte stream; its text form is the bytes in hex. */
public abstract class BinaryValue extends BaseValue {
    public BufferedByteStream stream;

    protected BinaryValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    protected byte[] bytes() throws SQLException {
        if (isNull || stream == null) return null;
        byte[] b = new byte[(int) stream.size()];
        try {
            stream.readInto(0L, b, 0, b.length);
        } catch (ConversionException e) {
            throw connection.getExceptions().createException(e);
        }
        return b;
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        byte[] b = bytes();
        if (b == null) return null;
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString();
    }

    @Override
    public byte[] getBytes(int maxFieldSize, com.zalmeto.aperturedatastudio.jdbc.hive.util.DriverConfig config, BaseExceptions exceptions) throws SQLException {
        byte[] b = bytes();
        if (b != null && maxFieldSize > 0 && b.length > maxFieldSize) b = java.util.Arrays.copyOf(b, maxFieldSize);
        return b;
    }
}
