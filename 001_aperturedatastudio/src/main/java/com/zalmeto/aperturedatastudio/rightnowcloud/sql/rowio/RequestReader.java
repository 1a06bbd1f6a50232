package com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio;

import java.io.EOFException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.GregorianCalendar;

/**
 * Reads a message of the in-process protocol from a byte array, in the
 * format ReplyWriter writes.
 */
public class RequestReader {

    private final byte[] buffer;
    private int pos;
    private final int end;
    private final GregorianCalendar calendar;

    /**
     * @param buffer The message.
     * @param offset Where reading starts.
     * @param length Number of bytes that can be read.
     * @param calendar Calendar of the session, for dates.
     */
    public RequestReader(byte[] buffer, int offset, int length, GregorianCalendar calendar) {
        this.buffer = buffer;
        this.pos = offset;
        this.end = offset + length;
        this.calendar = calendar;
    }

    private void need(int n) throws EOFException {
        if(pos + n > end)
            throw new EOFException("Message ends at " + end + ", " + n + " more bytes needed at " + pos);
    }

    public int readByte() throws EOFException {
        need(1);
        return buffer[pos++];
    }

    public int readInt() throws EOFException {
        need(4);
        int value = ((buffer[pos] & 0xFF) << 24) | ((buffer[pos + 1] & 0xFF) << 16)
                | ((buffer[pos + 2] & 0xFF) << 8) | (buffer[pos + 3] & 0xFF);
        pos += 4;
        return value;
    }

    public long readLong() throws EOFException {
        long high = readInt();
        long low = readInt() & 0xFFFFFFFFL;
        return (high << 32) | low;
    }

    public boolean readBoolean() throws EOFException {
        return readByte() != 0;
    }

    /** A string; length -1 gives null. */
    public String readString() throws EOFException {
        int length = readInt();
        if(length < 0)
            return null;
        need(length);
        String value = new String(buffer, pos, length, StandardCharsets.UTF_8);
        pos += length;
        return value;
    }

    public byte[] readBytes() throws EOFException {
        int length = readInt();
        need(length);
        byte[] value = new byte[length];
        System.arraycopy(buffer, pos, value, 0, length);
        pos += length;
        return value;
    }

    /** A value with its type tag. */
    public Object readValue() throws EOFException {
        int type = readInt();
        switch(type) {
        case Types.NULL:
            return null;
        case Types.VARCHAR:
        case Types.CHAR:
        case Types.LONGVARCHAR:
            return readString();
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            return readInt();
        case Types.BIGINT:
            return readLong();
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            return Double.longBitsToDouble(readLong());
        case Types.DECIMAL:
        case Types.NUMERIC:
            return new BigDecimal(readString());
        case Types.BOOLEAN:
        case Types.BIT:
            return readBoolean();
        case Types.TIMESTAMP: {
            Timestamp value = new Timestamp(readLong());
            value.setNanos(readInt());
            return value;
        }
        case Types.DATE: {
            int year = readInt();
            int month = readInt();
            int day = readInt();
            synchronized(calendar) {
                calendar.clear();
                calendar.set(year, month, day);
                return new Date(calendar.getTimeInMillis());
            }
        }
        case Types.TIME:
            return new Time(readLong());
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.LONGVARBINARY:
            return readBytes();
        case Types.OTHER:
            return readString();
        default:
            throw new EOFException("Unknown value type " + type + " at " + (pos - 4));
        }
    }

    public Object[] readValues() throws EOFException {
        int count = readInt();
        Object[] values = new Object[count];
        for(int i = 0; i < count; i++)
            values[i] = readValue();
        return values;
    }

    /** True when bytes are left. */
    public boolean hasMore() {
        return pos < end;
    }
}
