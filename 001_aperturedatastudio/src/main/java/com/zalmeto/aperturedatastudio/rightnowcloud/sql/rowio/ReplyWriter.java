package com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.GregorianCalendar;

/**
 * Writes a message of the in-process protocol into a byte array: big-endian
 * ints and longs, strings as an int byte length and UTF-8 bytes (null as
 * length -1), values as an int java.sql.Types tag and the value. The first
 * four bytes hold the length of the message, set by toByteArray.
 */
public class ReplyWriter {

    private byte[] buffer;
    private int count;
    private final GregorianCalendar calendar;

    /**
     * @param buffer Buffer to write into; a larger one replaces it when needed.
     * @param calendar Calendar of the session, for dates and times.
     */
    public ReplyWriter(byte[] buffer, GregorianCalendar calendar) {
        this.buffer = buffer == null || buffer.length < 16 ? new byte[256] : buffer;
        this.calendar = calendar;
        this.count = 4;
    }

    private void ensure(int extra) {
        if(count + extra > buffer.length) {
            byte[] larger = new byte[Math.max(buffer.length * 2, count + extra)];
            System.arraycopy(buffer, 0, larger, 0, count);
            buffer = larger;
        }
    }

    public void writeByte(int value) {
        ensure(1);
        buffer[count++] = (byte)value;
    }

    public void writeInt(int value) {
        ensure(4);
        buffer[count++] = (byte)(value >>> 24);
        buffer[count++] = (byte)(value >>> 16);
        buffer[count++] = (byte)(value >>> 8);
        buffer[count++] = (byte)value;
    }

    public void writeLong(long value) {
        writeInt((int)(value >>> 32));
        writeInt((int)value);
    }

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    /** A string; null is written as an empty one. */
    public void writeString(String value) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        writeBytes(bytes);
    }

    /** A string that may be null, with length -1 for null. */
    public void writeNullableString(String value) {
        if(value == null)
            writeInt(-1);
        else
            writeString(value);
    }

    public void writeBytes(byte[] bytes) {
        writeInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buffer, count, bytes.length);
        count += bytes.length;
    }

    /**
     * A value with its type tag: java.sql.Types.NULL for null, else the type of
     * its Java class.
     */
    public void writeValue(Object value) {
        if(value == null) {
            writeInt(Types.NULL);
        }
        else if(value instanceof String) {
            writeInt(Types.VARCHAR);
            writeString((String)value);
        }
        else if(value instanceof Integer || value instanceof Short || value instanceof Byte) {
            writeInt(Types.INTEGER);
            writeInt(((Number)value).intValue());
        }
        else if(value instanceof Long) {
            writeInt(Types.BIGINT);
            writeLong((Long)value);
        }
        else if(value instanceof Double || value instanceof Float) {
            writeInt(Types.DOUBLE);
            writeLong(Double.doubleToLongBits(((Number)value).doubleValue()));
        }
        else if(value instanceof BigDecimal) {
            writeInt(Types.DECIMAL);
            writeString(((BigDecimal)value).toString());
        }
        else if(value instanceof Boolean) {
            writeInt(Types.BOOLEAN);
            writeBoolean((Boolean)value);
        }
        else if(value instanceof Timestamp) {
            writeInt(Types.TIMESTAMP);
            writeLong(((Timestamp)value).getTime());
            writeInt(((Timestamp)value).getNanos());
        }
        else if(value instanceof Date) {
            writeInt(Types.DATE);
            writeDateFields((Date)value);
        }
        else if(value instanceof Time) {
            writeInt(Types.TIME);
            writeLong(((Time)value).getTime());
        }
        else if(value instanceof java.util.Date) {
            writeInt(Types.TIMESTAMP);
            writeLong(((java.util.Date)value).getTime());
            writeInt(0);
        }
        else if(value instanceof byte[]) {
            writeInt(Types.VARBINARY);
            writeBytes((byte[])value);
        }
        else if(value instanceof Number) {
            writeInt(Types.DECIMAL);
            writeString(value.toString());
        }
        else {
            writeInt(Types.OTHER);
            writeString(value.toString());
        }
    }

    /** A date as its year, month and day in the session's calendar, so it stays the same day. */
    private void writeDateFields(Date value) {
        synchronized(calendar) {
            calendar.setTime(value);
            writeInt(calendar.get(GregorianCalendar.YEAR));
            writeInt(calendar.get(GregorianCalendar.MONTH));
            writeInt(calendar.get(GregorianCalendar.DAY_OF_MONTH));
        }
    }

    public void writeValues(Object[] values) {
        writeInt(values.length);
        for(Object value : values)
            writeValue(value);
    }

    /** Number of bytes written, the length field included. */
    public int size() {
        return count;
    }

    /**
     * Sets the length field and returns the buffer; the message is its first
     * size() bytes.
     */
    public byte[] toByteArray() {
        buffer[0] = (byte)(count >>> 24);
        buffer[1] = (byte)(count >>> 16);
        buffer[2] = (byte)(count >>> 8);
        buffer[3] = (byte)count;
        return buffer;
    }
}
