package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rowio;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes the fields of a row into a growing byte buffer, ints big-endian and byte arrays and
 * strings (UTF-8) behind their int length. Dates, times and timestamps are written as their
 * seconds (long) with nanos and zone (int) where they have them, decimals as their unscaled bytes
 * and scale; a subclass may lay them out otherwise. BufferReader reads the buffer back.
 */
public class BufferWriter implements AutoCloseable {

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

    public void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    protected void writeDate(DateTimeValue value, ColumnType columnType) {
        writeLong(value.getSeconds());
    }

    protected void writeTime(SecondsAndNanos value, ColumnType columnType) {
        writeLong(value.getSeconds());
        writeInt(value.getNanos());
        writeInt(value.getZone());
    }

    protected void writeTimestamp(DateTimeValue value, ColumnType columnType) {
        writeLong(value.getSeconds());
        writeInt(value.getNanos());
        writeInt(value.getZone());
    }

    protected void writeDecimal(BigDecimal value, ColumnType columnType) {
        writeByteArray(value.unscaledValue().toByteArray());
        writeInt(value.scale());
    }

    /**
     * The buffer stays readable through getBuffer; there is nothing to release. Declared with
     * IOException as an output stream's close is, for subclasses that write to one.
     */
    @Override
    public void close() throws IOException {
    }
}
