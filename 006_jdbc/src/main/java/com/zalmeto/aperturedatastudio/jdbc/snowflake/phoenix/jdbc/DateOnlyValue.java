/*
 * Exposes a server date, held in DateValue's seconds-based time field, as java.sql.Date, text, a
 * base DateTimeValue and a Timestamp. Each read converts the stored seconds on demand. It uses
 * either the Calendar passed by the caller or the one taken from the connection at construction,
 * and clears that calendar before setting it. The guarded getters return null for NULL. They turn
 * conversion failures into the exception for code 6024 from the supplied BaseExceptions, with the
 * original exception as cause.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.DateTimeText;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Supports the Date type on the server. This is similar to a Timestamp without the time bit
 */
public class DateOnlyValue extends DateValue {

    /**
     * Starts with the TYPE_TIMESTAMP_LTZ code from ValueSetter.
     */
    DateOnlyValue(BaseConnection connection) {
        super(connection, TYPE_TIMESTAMP_LTZ);
    }

    @Override
    public BaseData cloneData() throws SQLException {
        // The clone shares the same time object and copies the null flag and type.
        DateOnlyValue data = new DateOnlyValue(connection);
        data.time = time;
        data.isNull = isNull;
        data.type = type;
        return data;
    }

    @Override
    public Object getObject() throws SQLException {
        // Uses the connection's calendar, so the result is a java.sql.Date.
        if (isNull) return null;
        return toDate(null);
    }

    @Override
    public String getString() throws SQLException {
        // Formats the calendar after setting it to the epoch millis from toDate, so the text
        // follows the same conversion as getDate.
        Date theDate = toDate(null);
        calendar.clear();
        calendar.setTimeInMillis(theDate.getTime());
        return DateTimeText.formatDate(calendar);
    }

    @Override
    public String getString(int length, BaseExceptions exception) throws SQLException {
        if (isNull) return null;
        String result;
        int actualSize;

        try {
            result = getString();
            // A length of -1 keeps the whole text. Any other length cuts it: a 10-character result
            // with length 4 keeps its first 4 characters, and a length above 10 leaves it
            // unchanged.
            if (length == -1) {
                actualSize = result.length();
            }
            else
                actualSize = length;

            if (result.length() > actualSize) {
                result = result.substring(0, actualSize);
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            SQLException ex = exception.getException(6024);
            ex.initCause(e);
            throw ex;
        }

        return result;
    }

    @Override
    public DateTimeValue getDateTime() throws SQLException {
        return toDateTime(null);
    }

    @Override
    public DateTimeValue getDateTime(int location, BaseExceptions exception) throws SQLException {
        if (isNull) return null;
        try {
            return toDateTime(null);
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

    private DateTimeValue toDateTime(Calendar useCalendar) {
        // With no calendar argument, the value's own calendar is reused and changed in place.
        if (useCalendar == null) useCalendar = calendar;
        useCalendar.clear();
        useCalendar.setTimeInMillis(time.getSeconds() * 1000L);

        // The value is taken as local time; no time zone offset is applied
        // and the fractional seconds are zero.
        return new DateTimeValue(useCalendar, 0);
    }

    @Override
    public Timestamp getTimestamp(BaseExceptions exception) throws SQLException {
        if (time == null) return null;
        // The stored seconds are read as UTC clock time and moved to the same clock time in the
        // calendar's zone. For example, 3,600 s in a UTC+2 zone gives 3,600,000 − 7,200,000 =
        // −3,600,000 ms. Nanos and the stored offset are not used.
        long seconds = time.getSeconds() * 1000L;
        int tzAdjust = calendar.getTimeZone().getOffset(seconds);
        return new Timestamp(seconds - tzAdjust);
    }

    @Override
    public void copyFrom(BaseData other) throws SQLException {
        super.copyFrom(other);
        // The super copyFrom also copies the type; this class reports type 11.
        type = 11;
    }

    @Override
    protected Date toDate(Calendar useCalendar) {
        if (useCalendar == null)
            useCalendar = calendar;
        // Leaves the conversion to DateTimeText.dateToMillis with the chosen calendar, whereas
        // DateValue.toDate subtracts the zone offset itself.
        long epocs = DateTimeText.dateToMillis(time, useCalendar);
        return new Date(epocs);
    }
}
