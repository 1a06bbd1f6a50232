package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rowio;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Reads back the fields a BufferWriter wrote, in the same order and layout. A subclass decides how
 * dates, times, timestamps and decimals are laid out.
 */
public abstract class BufferReader {

    protected byte[] buffer;
    protected int position;
    protected int limit;

    public BufferReader(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.position = offset;
        this.limit = offset + length;
    }

    public BufferReader(BufferWriter writer) {
        this(writer.getBuffer(), 0, writer.size());
    }

    public byte readByte() throws IOException {
        if (position >= limit)
            throw new EOFException();
        return buffer[position++];
    }

    public int readUnsignedByte() throws IOException {
        return readByte() & 0xff;
    }

    public int readInt() throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = (value << 8) | readUnsignedByte();
        return value;
    }

    public byte[] readByteArray() throws IOException {
        int length = readInt();
        if (length < 0 || position + length > limit)
            throw new EOFException();
        byte[] value = new byte[length];
        System.arraycopy(buffer, position, value, 0, length);
        position += length;
        return value;
    }

    public String readString() throws IOException {
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    protected abstract SecondsAndNanos readTime(ColumnType columnType) throws IOException;

    protected abstract DateTimeValue readDate(ColumnType columnType) throws IOException;

    protected abstract DateTimeValue readTimestamp(ColumnType columnType) throws IOException;

    protected abstract BigDecimal readDecimal(ColumnType columnType) throws IOException;
}
