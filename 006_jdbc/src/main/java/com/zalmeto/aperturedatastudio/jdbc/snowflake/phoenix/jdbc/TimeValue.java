/*
 * Exposes a server time value, stored in DateValue's seconds, nanos and offset form, as
 * java.sql.Time, Date and Timestamp, a base DateTimeValue, and text. The conversions add the
 * stored offset to the seconds, then subtract the calendar zone's offset, so the stored clock time
 * reads the same in the local zone. Sub-second precision differs: toTime keeps whole milliseconds
 * from the nanos, while getTimestamp and toDateTime keep the full nanos. The guarded getters
 * return null for NULL and turn any failure into the exception for code 6024, with the original
 * exception as cause.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DateTimeValue;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimeValue extends DateValue {
    /**
     * Passed to DateTimeValue.toString and format when building text. cloneData carries it to the
     * copy.
     */
    int scale;
    char[] charBuffer; // used for toString values
    TimeValue(BaseConnection connection, int theScale) {
        super(connection, TYPE_TIME);
        scale = theScale;
    }

    @Override
    public Object getObject() throws SQLException {
        if (isNull) return null;
        // Returns the base DateTimeValue from toDateTime, not a java.sql.Time.
        return toDateTime((Calendar) null);
    }

    @Override
    public String getString() throws SQLException {
        if (isNull) return null;
        return toDateTime((Calendar) null).toString(scale);
    }

    @Override
    public String getString(int length, BaseExceptions exception) throws SQLException {
        if (isNull) return null;
        String result;
        int actualSize;

        try {
            DateTimeValue currentTime = toDateTime((Calendar) null);
            // The 40-character buffer is created on first use and reused by later calls on this
            // value.
            if (charBuffer == null) {
                charBuffer = new char[40];
            }
            result = currentTime.format(charBuffer, scale);
            // A length of -1 keeps the whole text. A shorter length keeps that many leading
            // characters, so 4 keeps the first four characters of an eight-character result.
            if (length == -1)
                actualSize = result.length();
            else
                actualSize = length;

            if (result.length() > actualSize)
                result = result.substring(0, actualSize);
        } catch (Exception e) {
            // Unlike DateOnlyValue.getString, this wraps SQLExceptions too, as it does any other
            // failure.
            SQLException ex = exception.getException(6024);
            ex.initCause(e);
            throw ex;
        }

        return result;
    }

    @Override
    public Time getTime() throws SQLException {
        return toTime(null);
    }

    @Override
    public Time getTime(int location, BaseExceptions exception) throws SQLException {
        if (isNull) return null;
        try {
            return toTime(null);
        } catch (Exception e) {
            SQLException ex = exception.getException(6024);
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public Time getTime(int location, Calendar useCalendar, BaseExceptions exception) throws SQLException {
        if (isNull) return null;
        try {
            return toTime(useCalendar);
        } catch (Exception e) {
            SQLException ex = exception.getException(6024);
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public DateTimeValue getDateTime() throws SQLException {
        return toDateTime((Calendar) null);
    }

    @Override
    public DateTimeValue getDateTime(int location, BaseExceptions exception) throws SQLException {
        if (isNull) return null;
        try {
            return toDateTime((Calendar) null);
        } catch (Exception e) {
            SQLException ex = exception.getException(6024);
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public DateTimeValue getDateTime(int location, Calendar useCalendar, BaseExceptions exception) throws SQLException {
        if (isNull) return null;
        try {
            return toDateTime(useCalendar);
        } catch (Exception e) {
            SQLException ex = exception.getException(6024);
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public Timestamp getTimestamp(BaseExceptions exception) throws SQLException {
        if (time == null) return null;
        // Seconds of 3,600 with offset 0 in a UTC+1 zone give 3,600,000 − 3,600,000 = 0 ms. The
        // zone offset is looked up at the instant without the stored offset.
        long seconds = (time.getSeconds() + time.getTimeZoneOffset()) * 1000L;
        int tzAdjust = calendar.getTimeZone().getOffset(time.getSeconds() * 1000L);
        Timestamp result = new Timestamp(seconds - tzAdjust);

        if (time.getNanos() != 0) {
            // Need to set the nanos so that Timestamps compare.
            result.setNanos(time.getNanos());
        }
        return result;
    }

    @Override
    public BaseData cloneData() throws SQLException {
        TimeValue data = new TimeValue(connection, scale);
        // The clone shares the time object rather than copying it, and keeps this value's scale.
        data.time = time;
        data.isNull = isNull;
        data.type = type;
        return data;
    }

    @Override
    protected Date toDate(Calendar useCalendar) {
        if (useCalendar == null)
            useCalendar = calendar;
        // Same shift as getTimestamp, but using the given calendar's zone. Here the stored offset
        // is part of both the millis and the instant at which the zone offset is looked up.
        long seconds = (time.getSeconds() + time.getTimeZoneOffset()) * 1000L;
        int tzAdjust = useCalendar.getTimeZone().getOffset(seconds);
        return new Date(seconds - tzAdjust);
    }

    private Time toTime(Calendar useCalendar) {
        if (useCalendar == null)
            useCalendar = calendar;
        // Nanos contribute whole milliseconds only: 3,600 s, offset 0 and 250,000,000 ns in a UTC
        // zone give 3,600,250 ms.
        long seconds = (time.getSeconds() + time.getTimeZoneOffset()) * 1000L + (time.getNanos() / 1000000);
        int tzAdjust = useCalendar.getTimeZone().getOffset(time.getSeconds() * 1000L);
        return new Time(seconds - tzAdjust);
    }

    DateTimeValue toDateTime(Calendar useCalendar) {
        if (useCalendar == null) useCalendar = calendar;
        useCalendar.clear();
        long seconds = time.getSeconds() * 1000L;
        // The offset always comes from this value's own calendar.
        int tzAdjust = calendar.getTimeZone().getOffset(seconds);
        useCalendar.setTimeInMillis(seconds);
        // Adds the stored offset in milliseconds and subtracts the zone offset. For example,
        // seconds 0 with an offset of 3,600 s in a UTC zone moves 00:00 to 01:00.
        useCalendar.add(Calendar.MILLISECOND, time.getTimeZoneOffset() * 1000 - tzAdjust);

        // The nanos are passed through unchanged, whereas toTime keeps only their whole
        // milliseconds.
        return new DateTimeValue(useCalendar, time.getNanos());

    }

    @Override
    public void copyFrom(BaseData other) throws SQLException {
        super.copyFrom(other);
        // Sets type 13 after the base copy, so the copied type does not remain.
        type = 13;
    }
}
