package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rowio;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes the fields of a row into a growing byte buffer, ints big-endian and byte arrays and
 * strings (UTF-8) behind their int length. A subclass decides how dates, times, timestamps and
 * decimals are laid out; BufferReader reads the buffer back.
 */
public abstract class BufferWriter {

    protected byte[] buffer;
    protected int count;
    /** The size a stored row is rounded up to a multiple of. */
    protected final int scale;

    public BufferWriter(byte[] buffer) {
        this.buffer = buffer;
        this.scale = 1;
    }

    public BufferWriter(int size, int scale) {
        this.buffer = new byte[size];
        this.scale = scale;
    }

    private void ensure(int extra) {
        if (count + extra > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + extra));
    }

    public void writeByte(int value) {
        ensure(1);
        buffer[count++] = (byte) value;
    }

    public void writeInt(int value) {
        ensure(4);
        for (int shift = 24; shift >= 0; shift -= 8)
            buffer[count++] = (byte) (value >>> shift);
    }

    public void writeByteArray(byte[] value) {
        writeInt(value.length);
        ensure(value.length);
        System.arraycopy(value, 0, buffer, count, value.length);
        count += value.length;
    }

    public void writeString(String value) {
        writeByteArray(value.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int size() {
        return count;
    }

    protected abstract void writeDate(DateTimeValue value, ColumnType columnType);

    protected abstract void writeTime(SecondsAndNanos value, ColumnType columnType);

    protected abstract void writeTimestamp(DateTimeValue value, ColumnType columnType);

    protected abstract void writeDecimal(BigDecimal value, ColumnType columnType);
}
