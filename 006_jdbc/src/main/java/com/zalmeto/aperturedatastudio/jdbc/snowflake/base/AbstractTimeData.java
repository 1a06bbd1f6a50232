/*
 * Handles time values stored as bytes in the inherited data buffer; subclasses supply toDateTime
 * and toTime to decode them, optionally against a Calendar. The useFormatter flag sets the
 * presentation. When it is set, getObject returns a DateTimeValue and strings use the connection's
 * dateTimeFormat. Otherwise getObject returns a java.sql.Time and strings use the standard form.
 * The byte getters return copies of the stored bytes without decoding them.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding;

/**
 * Base for time values held in a byte buffer.
 */
public abstract class AbstractTimeData extends BytesData
{
    private static String footprint  = "$Revision$";

    protected final int     scale;
    // Whether string values use the connection's date/time format.
    protected final boolean useFormatter;

    public AbstractTimeData(BaseConnection connection, int jdbcType, int scale, int initialBufferSize, boolean useFormatter)
    {
        super(connection, jdbcType, initialBufferSize);
        this.scale = scale;
        this.useFormatter = useFormatter;
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;

        Object x;
        if (useFormatter)
            x = toDateTime(null);
        else
            x = toTime(null);
        return x;
    }

    @Override
    public String getDateString() throws SQLException
    {
        // This method makes no isNull check, so call it only for a non-null value.
        DateTimeValue value = toDateTime(null);
        if (useFormatter)
            return value.format(connection.dateTimeFormat, -1);
        return value.toStandardString();
    }

    // in Dates and Times this is the pattern for values, for others, it's just the String.valueOf(..) value
    @Override
    public String getString(int resultSetOffset, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        try
        {
            DateTimeValue value = toDateTime(null);
            String result;
            if (useFormatter)
                result = value.format(connection.dateTimeFormat, -1);
            else
                result = value.toStandardString();
            // Example: a 12-character time string with resultSetOffset 8 is cut to its first 8
            // characters.
            if (resultSetOffset != -1 && result.length() > resultSetOffset)
                result = result.substring(0, resultSetOffset);
            return result;
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public Time getTime() throws SQLException
    {
        // Unlike the getTime overload with arguments, this one makes no isNull check.
        return toTime(null);
    }

    @Override
    public Time getTime(int resultSetOffset, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return toTime(null);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public Time getTimeWithCalendar(int oldType, Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            // Only the Calendar variants pass a calendar to the decoder; the other getters pass
            // null.
            return toTime(cal);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public DateTimeValue getDateTime(int resultSetOffset, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return toDateTime(null);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    @Override
    public DateTimeValue getDateTimeWithCalendar(int oldType, Calendar cal, BaseExceptions exceptions)
            throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return toDateTime(cal);
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }

    protected abstract DateTimeValue toDateTime(Calendar calendar);

    protected abstract Time toTime(Calendar calendar);

    @Override
    public byte[] getRawBytes() throws SQLException
    {
        // Copies only the first dataLength bytes of the data array.
        byte[] result = new byte[this.dataLength];
        System.arraycopy(this.data, 0, result, 0, this.dataLength);
        return result;
    }

    @Override
    public byte[] getBytes(int resultSetOffset, ByteEncoding encoding, BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        try
        {
            // encoding is not used: the raw bytes are returned, cut to resultSetOffset bytes when
            // that is not -1 and is smaller than dataLength.
            int len = this.dataLength;
            if (resultSetOffset != -1 && len > resultSetOffset)
                len = resultSetOffset;
            byte[] result = new byte[len];
            System.arraycopy(this.data, 0, result, 0, len);
            return result;
        }
        catch (Exception x)
        {
            if (x instanceof SQLException)
                throw (SQLException) x;
            throw exceptions.createException(6024);
        }
    }
}
