package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;

/** A character value held as chars: charBuffer[0..dataLength). */
public abstract class BaseStringValue extends ValueHolder {
    public char[] charBuffer;

    protected BaseStringValue(BaseConnection connection, int type, int defaultSize) {
        super(connection, type, defaultSize);
        charBuffer = new char[Math.max(defaultSize, 1)];
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        return isNull() ? null : new String(charBuffer, 0, dataLength);
    }

    @Override
    protected void copyFrom(CommandHandler other) throws SQLException {
        super.copyFrom(other);
        if (other instanceof BaseStringValue) charBuffer = ((BaseStringValue) other).charBuffer.clone();
    }
}
