package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.rowio;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Arrays;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types.TimestampValue;

/**
 * Writes row values to a growing byte buffer, numbers big-endian. Subclasses choose how dates,
 * times, timestamps and decimals are encoded.
 */
public abstract class RowIO
{
    protected byte[] buffer;
    protected int count;
    /** Row sizes are rounded up to a multiple of this. */
    protected final int scale;

    /** Writes into raw from its start. */
    protected RowIO(byte[] raw)
    {
        this.buffer = raw;
        this.scale = 1;
    }

    protected RowIO(int size, int scale)
    {
        this.buffer = new byte[size];
        this.scale = scale;
    }

    /** Writes the value of a DATE, TIME, TIMESTAMP, DECIMAL or NUMERIC column. */
    public void writeData(Object value, ColumnType type)
    {
        switch (type.sqlType)
        {
            case Types.DATE: writeDate((TimestampValue) value, type); break;
            case Types.TIME: writeTime((TimeValue) value, type); break;
            case Types.TIMESTAMP: writeTimestamp((TimestampValue) value, type); break;
            case Types.DECIMAL: case Types.NUMERIC: writeDecimal((BigDecimal) value, type); break;
            default: throw new IllegalArgumentException("unsupported type " + type.sqlType);
        }
    }

    protected abstract void writeDate(TimestampValue value, ColumnType type);

    protected abstract void writeTime(TimeValue value, ColumnType type);

    protected abstract void writeTimestamp(TimestampValue value, ColumnType type);

    protected abstract void writeDecimal(BigDecimal value, ColumnType type);

    public void writeByte(int b)
    {
        ensure(1);
        buffer[count++] = (byte) b;
    }

    public void writeInt(int v)
    {
        ensure(4);
        buffer[count++] = (byte) (v >>> 24);
        buffer[count++] = (byte) (v >>> 16);
        buffer[count++] = (byte) (v >>> 8);
        buffer[count++] = (byte) v;
    }

    /** The length, then the bytes. */
    public void writeByteArray(byte[] b)
    {
        writeInt(b.length);
        ensure(b.length);
        System.arraycopy(b, 0, buffer, count, b.length);
        count += b.length;
    }

    /** The UTF-8 bytes, length first. */
    public void writeString(String s)
    {
        writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes written so far. */
    public byte[] toByteArray()
    {
        return Arrays.copyOf(buffer, count);
    }

    private void ensure(int extra)
    {
        if (count + extra > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + extra));
    }
}
