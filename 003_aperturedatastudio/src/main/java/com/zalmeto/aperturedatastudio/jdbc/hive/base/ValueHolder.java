package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/** A value held as raw bytes: data[0..dataLength). */
public abstract class ValueHolder extends BaseValue {
    public byte[] data;
    public int dataLength;
    protected int maxLength;

    protected ValueHolder(BaseConnection connection, int type, int max) {
        super(connection, type);
        this.maxLength = max;
        this.data = new byte[Math.max(max, 1)];
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        if (isNull()) return null;
        return new String(data, 0, dataLength, StandardCharsets.UTF_8);
    }

    @Override
    protected void copyFrom(CommandHandler other) throws SQLException {
        super.copyFrom(other);
        if (other instanceof ValueHolder) {
            ValueHolder o = (ValueHolder) other;
            this.data = java.util.Arrays.copyOf(o.data, o.data.length);
            this.dataLength = o.dataLength;
        }
    }

    /** The text of the present value, cut to at most max chars. */
    public String readString(int max, BaseExceptions exceptions) throws SQLException {
        String s = getString(-1, exceptions);
        return s != null && s.length() > max ? s.substring(0, max) : s;
    }
}
