/*
 * Decodes time, date, timestamp and decimal column values from a byte buffer by overriding the
 * base reader's hooks, using the byte layout that CalendarRowWriter produces. Dates and timestamps
 * are rebuilt field by field through the one shared calendar and then turned into epoch seconds,
 * with the JVM default time zone's offset applied. The remaining members hold transport flags and
 * an input stream that callers set and read back, plus a way to rewind the buffer.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rowio.BufferReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rowio.BufferWriter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarRowReader extends BufferReader {
    static String footprint = "$Revision$";
    /**
     * Every date and timestamp read uses this calendar and clears it first, so one reader cannot
     * serve several threads at once. The calendar's own time zone decides which instant the stored
     * fields denote.
     */
    public Calendar calendar;

    /**
     * Reads length bytes of buffer, starting at offset.
     */
    public CalendarRowReader(byte[] buffer, int offset, int length, Calendar calendar) {
        super(buffer, offset, length);
        this.calendar = calendar;
    }

    public CalendarRowReader(BufferWriter writer, Calendar calendar) {
        super(writer);
        this.calendar = calendar;
    }

    /**
     * Packs the three field bytes into seconds since midnight: bytes 13, 45 and 30 give 46800 +
     * 2700 + 30 = 49530. The int that follows is passed through as nanoseconds, and the zone part
     * is always 0. Each byte is read unsigned, so it is 0 to 255, and no range check is made.
     */
    @Override
    protected SecondsAndNanos readTime(ColumnType columnType) throws IOException {
        // hour, minute and second bytes followed by the nanoseconds
        long b1 = this.readUnsignedByte();
        long hour = b1;
        long b2 = this.readUnsignedByte();
        long minute = b2;
        long b3 = this.readUnsignedByte();
        long second = b3;
        int seconds = (int)(b3 + minute * 60L + hour * 3600L);
        long nanos = this.readInt();
        return new SecondsAndNanos(seconds, (int)nanos, 0);
    }

    /**
     * A century byte c and a year byte y give year 100c + y. A month byte of 3 becomes calendar
     * month 2, because Calendar months count from 0. Clearing the calendar first keeps no
     * time-of-day or earlier field. The default zone's offset at that instant is added to the
     * millis before they are divided to whole seconds, so the result has no nanos or zone part.
     */
    @Override
    protected DateTimeValue readDate(ColumnType columnType) throws IOException {
        // year is stored as century and year-of-century bytes, month is 1-based
        long b1 = this.readUnsignedByte();
        long b2 = 100L * b1;
        b1 = this.readUnsignedByte();
        int year = (int)(b2 + b1);
        b1 = this.readUnsignedByte();
        int month = (int)(b1 - 1L);
        b1 = this.readUnsignedByte();
        int day = (int)b1;
        this.calendar.clear();
        this.calendar.set(year, month, day);
        long sec = this.calendar.getTimeInMillis();
        long offset = sec + (long)TimeZone.getDefault().getOffset(sec);
        if (offset != 0L) {
            offset /= 1000L;
        }

        return new DateTimeValue(offset, 0, 0);
    }

    /**
     * Reads the same year, month and day bytes as readDate, then hour, minute and second bytes and
     * an int of nanoseconds. The nanos are kept apart because the calendar holds only whole
     * seconds here. Unlike readDate, the millis are not shifted; the default zone's offset at that
     * instant is returned separately, in seconds, as the value's zone.
     */
    @Override
    protected DateTimeValue readTimestamp(ColumnType columnType) throws IOException {
        long b1 = this.readUnsignedByte();
        long b2 = 100L * b1;
        b1 = this.readUnsignedByte();
        int year = (int)(b2 + b1);
        b1 = this.readUnsignedByte();
        int month = (int)(b1 - 1L);
        b1 = this.readUnsignedByte();
        int day = (int)b1;
        b1 = this.readUnsignedByte();
        int hour = (int)b1;
        b1 = this.readUnsignedByte();
        int min = (int)b1;
        b1 = this.readUnsignedByte();
        int sec = (int)b1;
        long timeValue = (long)this.readInt();
        int nanos = (int)timeValue;
        this.calendar.clear();
        this.calendar.set(year, month, day, hour, min, sec);
        timeValue = this.calendar.getTimeInMillis();
        int offset_seconds = TimeZone.getDefault().getOffset(timeValue) / 1000;
        if (timeValue != 0L) {
            timeValue /= 1000L;
        }

        return new DateTimeValue(timeValue, nanos, offset_seconds);
    }

    /**
     * A flag byte chooses the form of the unscaled value: 0 means a two's-complement byte array,
     * and any other value means a decimal digit string. This matches how CalendarRowWriter splits
     * values by size. The scale int always follows, and the result goes through
     * ValueConverter.normalizeDecimal before it is returned.
     */
    @Override
    protected BigDecimal readDecimal(ColumnType columnType) throws IOException {
        BigInteger unscaledValue;
        if (this.readByte() == 0) {
            byte[] bs = this.readByteArray();
            unscaledValue = new BigInteger(bs);
        } else {
            String unscaledString = this.readString();
            unscaledValue=new BigInteger(unscaledString);
        }

        int scale = this.readInt();
        BigDecimal decimal = new BigDecimal(unscaledValue, scale);
        return ValueConverter.normalizeDecimal(decimal);
    }

    /** Set when the rows are exchanged with a native caller through JNI rather than a socket. */
    private boolean jniMode;

    public void setJniMode(boolean jniMode) {
        this.jniMode = jniMode;
    }

    public boolean isJniMode() {
        return jniMode;
    }

    /** The stream replies are read from (the socket transport); null when only the buffer is used. */
    private java.io.InputStream inputStream;
    /** Set when rows are read as they arrive instead of from a whole buffered reply. */
    private boolean streamingMode;

    public void setInputStream(java.io.InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public java.io.InputStream getInputStream() {
        return inputStream;
    }

    public void setStreamingMode(boolean streamingMode) {
        this.streamingMode = streamingMode;
    }

    public boolean isStreamingMode() {
        return streamingMode;
    }

    /** Reads the buffer again from its start, up to length bytes. */
    public void reset(int length) {
        this.position = 0;
        this.limit = length;
    }
}
