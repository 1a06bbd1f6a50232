/*
 * Encodes date, time, timestamp and decimal values into the byte layout that CalendarRowReader
 * decodes, by overriding the base writer's hooks. Dates and timestamps have the default time
 * zone's offset removed and are then split into fields with the shared calendar, which undoes what
 * the reader adds. The other members hold transport flags, an output stream and a way to restart
 * writing into a new buffer.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Preconditions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rowio.BufferWriter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarRowWriter extends BufferWriter {
    static String footprint = "$Revision$";
    /**
     * Each date or timestamp write clears and reloads this calendar, so a writer should serve one
     * thread. Its time zone decides which fields each instant is split into.
     */
    public Calendar calendar;

    public CalendarRowWriter(byte[] buffer, Calendar calendar) {
        super(buffer);
        this.calendar = calendar;
    }

    public CalendarRowWriter(int size, Calendar calendar) {
        super(size, 8);
        this.calendar = calendar;
    }

    /**
     * Converts the value's seconds to millis, applies the shift, and reads back the year, month
     * and day fields, which are Calendar constants 1, 2 and 5. The year is split into a century
     * byte and a year-of-century byte. The 0-based calendar month is written 1-based, so the
     * reader's month - 1 restores it.
     */
    @Override
    protected void writeDate(DateTimeValue value, ColumnType columnType) {
        long millis = value.getSeconds() * 1000L;
        // undo the default time zone's offset before splitting into fields
        millis -= TimeZone.getDefault().getOffset(millis);
        this.calendar.clear();
        this.calendar.setTimeInMillis(millis);
        int year = this.calendar.get(1);
        int month = this.calendar.get(2);
        int day = this.calendar.get(5);
        this.writeByte(year / 100);
        this.writeByte(year % 100);
        this.writeByte(month + 1);
        this.writeByte(day);
    }


    /**
     * Accepts only columns whose SQL type is 92, the java.sql.Types code for TIME; any other type
     * fails the precondition before anything is written. Seconds since midnight are split back
     * into fields: 49530 gives 13 hours, 45 minutes and 30 seconds, followed by the nanos int.
     */
    @Override
    protected void writeTime(SecondsAndNanos value, ColumnType columnType) {
        Preconditions.requireTrueUnchecked(columnType.getSqlType() == 92, "unexpected type");
        int time = value.getSeconds();
        int time_h = time / 3600;
        time = time % 3600;
        int time_m = time / 60;
        int time_s = time % 60;
        int nanos = value.getNanos();
        this.writeByte(time_h);
        this.writeByte(time_m);
        this.writeByte(time_s);
        this.writeInt(nanos);
    }

    /**
     * The value's zone is in seconds and is scaled to millis here. After the shift, calendar
     * fields 1, 2, 5, 11, 12 and 13 (year, month, day, hour of day, minute, second) are written as
     * bytes in the order readTimestamp reads them. The nanos follow as an int, so sub-second
     * precision never passes through the calendar.
     */
    @Override
    protected void writeTimestamp(DateTimeValue value, ColumnType columnType) {
        long millis = value.getSeconds() * 1000L;
        long offset=value.getZone()*1000;
        // add the value's own offset and undo the default zone's offset taken at the original instant
        millis = millis + offset - TimeZone.getDefault().getOffset(millis);
        this.calendar.clear();
        this.calendar.setTimeInMillis(millis);
        int year = this.calendar.get(1);
        int month = this.calendar.get(2);
        int day = this.calendar.get(5);
        int hour = this.calendar.get(11);
        int minute = this.calendar.get(12);
        int second = this.calendar.get(13);
        int nanos = value.getNanos();
        this.writeByte(year / 100);
        this.writeByte(year % 100);
        this.writeByte(month + 1);
        this.writeByte(day);
        this.writeByte(hour);
        this.writeByte(minute);
        this.writeByte(second);
        this.writeInt(nanos);
    }

    /**
     * bitLength excludes the sign bit, so a value of at most 127 bits fits in a 16-byte
     * two's-complement array and is written after a 0 flag. Larger values are written as their
     * decimal string after a 1 flag. The scale int follows either form, as readDecimal expects.
     */
    @Override
    protected void writeDecimal(BigDecimal value, ColumnType columnType) {
        BigInteger unscaledValue = value.unscaledValue();
        if (unscaledValue.bitLength() <= 127) {
            this.writeByte(0);
            this.writeByteArray(unscaledValue.toByteArray());
        } else {
            this.writeByte(1);
            this.writeString(unscaledValue.toString());
        }

        this.writeInt(value.scale());
    }

    /** Set when the rows are exchanged with a native caller through JNI rather than a socket. */
    private boolean jniMode;

    public void setJniMode(boolean jniMode) {
        this.jniMode = jniMode;
    }

    public boolean isJniMode() {
        return jniMode;
    }

    /** The stream requests are sent on (the socket transport); null when only the buffer is used. */
    private java.io.OutputStream outputStream;
    /** Set when rows are streamed as they are written instead of buffered whole. */
    private boolean streamingMode;

    public void setOutputStream(java.io.OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public java.io.OutputStream getOutputStream() {
        return outputStream;
    }

    public void setStreamingMode(boolean streamingMode) {
        this.streamingMode = streamingMode;
    }

    public boolean isStreamingMode() {
        return streamingMode;
    }

    /** Writes into this buffer from its start again. */
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
        this.count = 0;
    }
}
