package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rowio;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BlobId;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.ClobId;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Reads what RowInput wrote (HSQLDB's RowInputBinary): from a byte array, or, when streaming from
 * an input stream, from the bytes the stream delivers as they are needed.
 */
public class RowReader {

    protected byte[] buffer;
    protected int pos;
    protected int limit;
    private RowSource source;
    private InputStream in;
    private boolean streaming;

    public RowReader(byte[] data, int offset, int length) {
        this.buffer = data;
        this.pos = offset;
        this.limit = offset + length;
    }

    /** A reader that takes over the writer's buffer for the answers. */
    public RowReader(RowSource source) {
        this.source = source;
        this.buffer = source.getBuffer();
    }

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /** Empties the reader, with room for size bytes. */
    public void resetBuffer(int size) {
        if (source != null) {
            buffer = source.getBuffer();
        }
        if (buffer == null || buffer.length < size) {
            buffer = new byte[size];
        }
        pos = 0;
        limit = 0;
    }

    /** Reads the next length bytes of the input stream into the emptied reader. */
    public void load(int length) throws IOException {
        resetBuffer(length);
        while (limit < length) {
            int n = in.read(buffer, limit, length - limit);
            if (n < 0) {
                throw new EOFException();
            }
            limit += n;
        }
    }

    private void need(int n) throws IOException {
        if (pos + n <= limit) {
            return;
        }
        if (streaming && in != null) {
            int rest = limit - pos;
            byte[] next = buffer.length >= Math.max(rest + n, 16) ? buffer : new byte[Math.max(buffer.length * 2, rest + n)];
            System.arraycopy(buffer, pos, next, 0, rest);
            buffer = next;
            pos = 0;
            limit = rest;
            while (limit < n) {
                int r = in.read(buffer, limit, buffer.length - limit);
                if (r < 0) {
                    throw new EOFException();
                }
                limit += r;
            }
            return;
        }
        throw new EOFException();
    }

    public byte readByte() throws IOException {
        need(1);
        return buffer[pos++];
    }

    public int readUnsignedByte() throws IOException {
        return readByte() & 0xFF;
    }

    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    public short readShort() throws IOException {
        need(2);
        int v = ((buffer[pos] & 0xFF) << 8) | (buffer[pos + 1] & 0xFF);
        pos += 2;
        return (short) v;
    }

    public int readInt() throws IOException {
        need(4);
        int v = ((buffer[pos] & 0xFF) << 24) | ((buffer[pos + 1] & 0xFF) << 16)
                | ((buffer[pos + 2] & 0xFF) << 8) | (buffer[pos + 3] & 0xFF);
        pos += 4;
        return v;
    }

    public long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public byte[] readByteArray() throws IOException {
        int length = readInt();
        need(length);
        byte[] b = new byte[length];
        System.arraycopy(buffer, pos, b, 0, length);
        pos += length;
        return b;
    }

    /** A string written by RowInput.writeString; null for length -1. */
    public String readString() throws IOException {
        int length = readInt();
        if (length < 0) {
            return null;
        }
        need(length);
        String s = new String(buffer, pos, length, StandardCharsets.UTF_8);
        pos += length;
        return s;
    }

    protected TimestampValue readDate(ColumnType type) throws IOException {
        return new DateTimeValue(readLong());
    }

    protected TimeValue readTime(ColumnType type) throws IOException {
        return new TimeValue(readLong(), readInt(), readInt());
    }

    protected TimestampValue readTimestamp(ColumnType type) throws IOException {
        return new TimestampValue(readLong(), readInt(), readInt());
    }

    protected BigDecimal readDecimal(ColumnType type) throws IOException {
        byte[] unscaled = readByteArray();
        return new BigDecimal(new BigInteger(unscaled), readInt());
    }

    /** Reads a value written by RowInput.writeValue. */
    public Object readValue() throws IOException {
        int tag = readUnsignedByte();
        switch (tag) {
            case RowInput.TAG_NULL:
                return null;
            case RowInput.TAG_STRING:
                return readString();
            case RowInput.TAG_INTEGER:
                return readInt();
            case RowInput.TAG_LONG:
                return readLong();
            case RowInput.TAG_SHORT:
                return readShort();
            case RowInput.TAG_BYTE:
                return readByte();
            case RowInput.TAG_DOUBLE:
                return Double.longBitsToDouble(readLong());
            case RowInput.TAG_FLOAT:
                return Float.intBitsToFloat(readInt());
            case RowInput.TAG_DECIMAL:
                return readDecimal(RowInput.DECIMAL_TYPE);
            case RowInput.TAG_BOOLEAN:
                return readBoolean();
            case RowInput.TAG_DATE:
                TimestampValue date = readDate(RowInput.DATE_TYPE);
                return date instanceof DateTimeValue ? date : new DateTimeValue(date.getSeconds(), date.getNanos(), date.getZone());
            case RowInput.TAG_TIMESTAMP:
                return readTimestamp(RowInput.TIMESTAMP_TYPE);
            case RowInput.TAG_ZONED_TIMESTAMP:
                return readTimestamp(RowInput.ZONED_TIMESTAMP_TYPE);
            case RowInput.TAG_TIME:
                return readTime(RowInput.TIME_TYPE);
            case RowInput.TAG_BINARY:
                long bits = readLong();
                return new BinaryValue(readByteArray(), bits);
            case RowInput.TAG_BLOB:
                return new BlobId(readLong());
            case RowInput.TAG_CLOB:
                return new ClobId(readLong());
            default:
                throw new IOException("unknown value tag " + tag);
        }
    }
}
