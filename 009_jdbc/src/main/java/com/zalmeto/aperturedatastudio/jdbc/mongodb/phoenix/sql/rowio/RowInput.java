package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rowio;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.OutputStreamWrapper;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BlobId;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.ClobId;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

/**
 * Writes the values of requests and answers into a growing byte buffer (HSQLDB's
 * RowOutputBinary): big-endian numbers, length-prefixed UTF-8 strings and byte arrays, and each
 * value behind a tag byte that names its kind, so that the reader rebuilds it. When streaming to
 * an output stream, a full buffer is written out instead of grown.
 */
public class RowInput implements RowSource {

    static final int TAG_NULL = 0;
    static final int TAG_STRING = 1;
    static final int TAG_INTEGER = 2;
    static final int TAG_LONG = 3;
    static final int TAG_DOUBLE = 4;
    static final int TAG_DECIMAL = 5;
    static final int TAG_BOOLEAN = 6;
    static final int TAG_TIMESTAMP = 7;
    static final int TAG_DATE = 8;
    static final int TAG_TIME = 9;
    static final int TAG_BINARY = 10;
    static final int TAG_BLOB = 11;
    static final int TAG_CLOB = 12;
    static final int TAG_SHORT = 13;
    static final int TAG_BYTE = 14;
    static final int TAG_FLOAT = 15;
    static final int TAG_ZONED_TIMESTAMP = 16;

    static final SqlTypes DATE_TYPE = SqlTypes.fromSqlType(Types.DATE);
    static final SqlTypes TIME_TYPE = SqlTypes.fromSqlType(Types.TIME);
    static final SqlTypes TIMESTAMP_TYPE = SqlTypes.fromSqlType(Types.TIMESTAMP);
    static final SqlTypes ZONED_TIMESTAMP_TYPE = SqlTypes.fromSqlType(SqlTypes.SQL_TIMESTAMP_WITH_TIME_ZONE);
    static final SqlTypes DECIMAL_TYPE = SqlTypes.fromSqlType(Types.DECIMAL);

    protected byte[] buffer;
    protected int count;
    private boolean streaming;
    private OutputStreamWrapper out;

    public RowInput(byte[] buffer) {
        this.buffer = buffer;
    }

    public RowInput(int initialSize, int unused) {
        this.buffer = new byte[Math.max(16, initialSize)];
    }

    /** In streaming mode a full buffer goes to the output stream instead of being grown. */
    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public boolean isStreaming() {
        return streaming && out != null;
    }

    public void setOutputStream(OutputStreamWrapper out) {
        this.out = out;
    }

    @Override
    public byte[] getBuffer() {
        return buffer;
    }

    /** Starts again, empty, on the given buffer. */
    public void resetBuffer(byte[] newBuffer) {
        this.buffer = newBuffer;
        this.count = 0;
    }

    public void reset() {
        count = 0;
    }

    public int size() {
        return count;
    }

    /** Writes the buffered bytes to the output stream and empties the buffer. */
    public void flush() throws IOException {
        if (out != null && count > 0) {
            out.write(buffer, 0, count);
            out.flush();
            count = 0;
        }
    }

    private void ensureRoom(int extra) {
        if (count + extra <= buffer.length) {
            return;
        }
        if (streaming && out != null && extra <= buffer.length) {
            try {
                out.write(buffer, 0, count);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            count = 0;
            return;
        }
        byte[] grown = new byte[Math.max(buffer.length * 2, count + extra)];
        System.arraycopy(buffer, 0, grown, 0, count);
        buffer = grown;
    }

    /** Writes a four-byte int at the given position of the buffer, for a length known afterwards. */
    public void writeIntAt(int value, int position) {
        buffer[position] = (byte) (value >>> 24);
        buffer[position + 1] = (byte) (value >>> 16);
        buffer[position + 2] = (byte) (value >>> 8);
        buffer[position + 3] = (byte) value;
    }

    public void writeByte(int value) {
        ensureRoom(1);
        buffer[count++] = (byte) value;
    }

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public void writeShort(int value) {
        ensureRoom(2);
        buffer[count++] = (byte) (value >>> 8);
        buffer[count++] = (byte) value;
    }

    public void writeInt(int value) {
        ensureRoom(4);
        writeIntAt(value, count);
        count += 4;
    }

    public void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    public void writeByteArray(byte[] bytes) {
        writeInt(bytes.length);
        ensureRoom(bytes.length);
        System.arraycopy(bytes, 0, buffer, count, bytes.length);
        count += bytes.length;
    }

    /** A string as its UTF-8 length and bytes; null as length -1. */
    public void writeString(String s) {
        if (s == null) {
            writeInt(-1);
            return;
        }
        writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A date: its seconds. */
    protected void writeDate(TimestampValue value, SqlTypes type) {
        writeLong(value.getSeconds());
    }

    /** A time: its seconds, nanoseconds and zone. */
    protected void writeTime(TimeValue value, SqlTypes type) {
        writeLong(value.getSeconds());
        writeInt(value.getNanos());
        writeInt(value.getZone());
    }

    /** A timestamp: its seconds, nanoseconds and zone. */
    protected void writeTimestamp(TimestampValue value, SqlTypes type) {
        writeLong(value.getSeconds());
        writeInt(value.getNanos());
        writeInt(value.getZone());
    }

    /** A decimal: its unscaled value's bytes and its scale. */
    protected void writeDecimal(BigDecimal value, SqlTypes type) {
        writeByteArray(value.unscaledValue().toByteArray());
        writeInt(value.scale());
    }

    /** Writes the value behind the tag of its kind. */
    public void writeValue(Object value) {
        if (value == null) {
            writeByte(TAG_NULL);
        } else if (value instanceof String) {
            writeByte(TAG_STRING);
            writeString((String) value);
        } else if (value instanceof Integer) {
            writeByte(TAG_INTEGER);
            writeInt((Integer) value);
        } else if (value instanceof Long) {
            writeByte(TAG_LONG);
            writeLong((Long) value);
        } else if (value instanceof Short) {
            writeByte(TAG_SHORT);
            writeShort((Short) value);
        } else if (value instanceof Byte) {
            writeByte(TAG_BYTE);
            writeByte((Byte) value);
        } else if (value instanceof Double) {
            writeByte(TAG_DOUBLE);
            writeLong(Double.doubleToLongBits((Double) value));
        } else if (value instanceof Float) {
            writeByte(TAG_FLOAT);
            writeInt(Float.floatToIntBits((Float) value));
        } else if (value instanceof BigDecimal) {
            writeByte(TAG_DECIMAL);
            writeDecimal((BigDecimal) value, DECIMAL_TYPE);
        } else if (value instanceof Boolean) {
            writeByte(TAG_BOOLEAN);
            writeBoolean((Boolean) value);
        } else if (value instanceof DateTimeValue) {
            writeByte(TAG_DATE);
            writeDate((TimestampValue) value, DATE_TYPE);
        } else if (value instanceof TimestampValue) {
            boolean zoned = ((TimestampValue) value).getZone() != 0;
            writeByte(zoned ? TAG_ZONED_TIMESTAMP : TAG_TIMESTAMP);
            writeTimestamp((TimestampValue) value, zoned ? ZONED_TIMESTAMP_TYPE : TIMESTAMP_TYPE);
        } else if (value instanceof TimeValue) {
            writeByte(TAG_TIME);
            writeTime((TimeValue) value, TIME_TYPE);
        } else if (value instanceof BinaryData) {
            writeByte(TAG_BINARY);
            writeLong(value instanceof BinaryValue ? ((BinaryValue) value).bitLength() : ((BinaryData) value).getBytes().length * 8L);
            writeByteArray(((BinaryData) value).getBytes());
        } else if (value instanceof BlobId) {
            writeByte(TAG_BLOB);
            writeLong(((BlobId) value).getId());
        } else if (value instanceof ClobId) {
            writeByte(TAG_CLOB);
            writeLong(((ClobId) value).getId());
        } else {
            writeByte(TAG_STRING);
            writeString(value.toString());
        }
    }
}
