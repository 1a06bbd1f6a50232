/*
 * Base for date and time values. It stores a seconds, nanos and offset DateTimeValue and converts
 * it to java.sql.Date through a Calendar. setValue, setNull and readFrom each set time to null
 * whenever they mark the value NULL. writeTo and readFrom handle the same fields in the same
 * order. Subclasses override toDate and reuse the calendar field for their own conversions.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DataReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DataWriter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DateTimeValue;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Base class for date and time values. It relies on a Calendar to convert
 * the stored values to Date and Time values.
 */
public class DateValue extends BaseData implements ValueSetter {
    /**
     * Written out in full because the base package's DateTimeValue is imported under the same
     * simple name. Holds seconds, nanos and a time zone offset.
     */
    protected com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue time;
    /**
     * Taken from the client connection once, at construction. Conversions use it whenever no
     * Calendar argument is given.
     */
    protected Calendar calendar;

    DateValue(BaseConnection connection, int dateType) {
        this.connection = connection;
        type = dateType;
        // Casts the connection's clientConnection to ClientConnection, so any other kind throws
        // ClassCastException.
        calendar = ((ClientConnection) connection.clientConnection).getCalendar();
    }

    @Override
    public void setValue(Object value) throws SQLException {
        if (value == null) {
            time = null;
            isNull = true;
        } else {
            // Any argument other than the phoenix DateTimeValue throws ClassCastException. The
            // object is kept by reference.
            time = (com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue) value;
            isNull = false;
        }
    }

    @Override
    public void writeTo(DataWriter writer) throws SQLException {
        // Layout is the null flag, then, for non-NULL values only, seconds as long, nanos as int
        // and offset as int. readFrom must read in exactly this order.
        writer.writeBoolean(isNull);
        if (!isNull) {
            writer.writeLong(time.getSeconds());
            writer.writeInt(time.getNanos());
            writer.writeInt(time.getTimeZoneOffset());
        }
    }

    @Override
    public void readFrom(DataReader reader) throws SQLException {
        isNull = reader.readBoolean();
        if (isNull)
            time = null;
        else {
            long seconds = reader.readLong();
            int nanos = reader.readInt();
            int timeZoneOffset = reader.readInt();
            time = new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue(seconds, nanos, timeZoneOffset);
        }
    }

    @Override
    public void setNull(int location) throws SQLException {
        time = null;
        isNull = true;
    }

    @Override
    public Date getDate() throws SQLException {
        return toDate(null);
    }

    @Override
    public Date getDate(int location, BaseExceptions exception) throws SQLException {
        if (isNull) return null;
        try {
            return toDate(null);
        } catch (Exception e) {
            SQLException ex = exception.getException(6024);
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public Date getDate(int location, Calendar useCalendar, BaseExceptions exception) throws SQLException {
        if (isNull) return null;
        try {
            return toDate(useCalendar);
        } catch (Exception e) {
            SQLException ex = exception.getException(6024);
            ex.initCause(e);
            throw ex;
        }
    }

    protected Date toDate(Calendar useCalendar) {
        // Shifts the seconds, read as UTC, to the same clock time in the calendar's zone. For
        // example, 86,400 s with a UTC+1 calendar gives 86,400,000 − 3,600,000 = 82,800,000 ms,
        // which is local midnight starting the second day.
        long seconds = time.getSeconds() * 1000L;
        if (useCalendar == null)
            useCalendar = calendar;
        int tzAdjust = useCalendar.getTimeZone().getOffset(seconds);
        return new Date(seconds - tzAdjust);
    }

    @Override
    public void copyFrom(BaseData other) throws SQLException {
        super.copyFrom(other);
        // isNull is tested only after the base copy, so it reflects the state that copy leaves.
        if (isNull)
            time = null;
        else if (other instanceof DateValue) {
            // Another DateValue shares its time object instead of converting it.
            time = ((DateValue) other).time;
        } else {
            // Other kinds are read through getDateTime and split into whole seconds and nanos.
            // Because floorDiv rounds negatives down, −1,500 ms gives −2 s.
            DateTimeValue dt = other.getDateTime(-9999, connection.getExceptions());
            // Floor division drops the sub-second millis, so 1,500 ms gives 1 s. The nanos are
            // carried separately, and no offset is given.
            long seconds = Math.floorDiv(dt.getMillis(), 1000L);
            int nanos = dt.getNanos();
            time = new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue(seconds, nanos);
        }
    }
}
