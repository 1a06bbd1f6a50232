/*
 * Holds a timestamp that arrives as text and serves it as a padded string or as a parsed
 * timestamp, date or time. readValue copies the raw characters into the inherited data buffer,
 * using the same marker framing as the other readers here. getString pads the text to 29
 * characters. parseFields splits it into the year-to-nanos fields that the calendar and JDBC
 * getters then read. An 8-character value is treated as a time of day and gets the current date in
 * both getString and parseFields.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.FixedLengthValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampStringValue extends FixedLengthValue implements TypedValue
{
    private static String footprint = "$Revision$";
    ResponseHandler rowSource;

    /**
     * Reused 29-character output for getString, allocated on the first call.
     */
    char formatBuffer[];

    /**
     * Overwritten by every parseFields call; each getter calls parseFields before reading them.
     */
    int year;
    int month;
    int day;
    int hour;
    int minute;
    int second;
    int nanos;


    public TimestampStringValue(HoneycombStatement stmt, BufferOptions option)
    {
        super(((HiveConnection) stmt.owner).connection, 168, 30);
        this.rowSource = stmt.handler;
    }


    public TimestampStringValue(HiveConnection connection, BufferOptions option)
    {
        super(connection.connection, 168, 30);
        this.rowSource = connection.serverProtocol;
    }


    @Override
    public CommandHandler copy() throws SQLException
    {
        return new TimestampStringValue(this);
    }


    /**
     * Constructor for cloning.
     */
    public TimestampStringValue(TimestampStringValue source)
    {
        // Passing source.type keeps the copy's type code the same as the source's; exceptions from
        // copyFrom are ignored.
        super(source.connection, source.type, 30);
        this.rowSource = source.rowSource;
        try
        {
            copyFrom(source);
        }
        catch (Exception ignore)
        {
        }
    }


    @Override
    public int getType()
    {
        return this.type;
    }


    @Override
    public int readValue(int col, boolean reading) throws SQLException
    {
        PacketReader in = this.rowSource.reader;
        byte code = in.readByte();
        if (12 != code)
        {
            ((Server2Operation) this.rowSource).cleanup();
            throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
        }
        short alias = in.readShort();
        if (7 != alias)
        {
            ((Server2Operation) this.rowSource).cleanup();
            throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
        }
        code = in.readByte();
        if (11 == code)
        {
            this.isNull = false;
            in.skipBytes(2);
            // The declared count becomes dataLength only after the closing 0 byte has been
            // checked.
            final int count = in.readInt();
            in.readBytes(this.data, 0, count);

            if (0 != in.readByte())
            {
                ((Server2Operation) this.rowSource).cleanup();
                throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
            }
            this.dataLength = count;
        }
        else if (0 == code)
        {
            this.isNull = true;
        }
        else
        {
            ((Server2Operation) this.rowSource).cleanup();
            throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
        }

        code = in.readByte();
        if (0 != code)
        {
            ((Server2Operation) this.rowSource).cleanup();
            throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
        }
        if (reading)
        {
            code = in.readByte();
            if (0 != code)
            {
                ((Server2Operation) this.rowSource).cleanup();
                throw ((Server2Operation) this.rowSource).statement.transport.exceptions.createException(7001);
            }
        }
        return 1;
    }


    @Override
    public String getString(int col, BaseExceptions exceptions) throws SQLException
    {
        if (this.isNull) return null;
        // lazy initialize buffer on demand
        if (this.formatBuffer == null) this.formatBuffer = new char[29];

        int offset = 0;
        // Example: an 8-character hh:mm:ss value gets the current local date and a space in
        // positions 0 to 10, and its own characters in positions 11 to 18.
        if (8 == dataLength)
        {
            // a time-only value gets today's date in front
            new Date(System.currentTimeMillis()).toString().getChars(
                0, 10, this.formatBuffer, 0);
            this.formatBuffer[10] = ' ';
            offset = 11;
        }
        for (int i = offset; i < dataLength + offset; i++)
        {
            this.formatBuffer[i] = (char) this.data[i - offset];
        }
        // Example: a 19-character value is copied to positions 0 to 18 and positions 19 to 28
        // become '0'. Position 19 is then overwritten, so the result is the value, a period and
        // nine zeros.
        for (int i = offset + dataLength; i < 29; i++)
        {
            this.formatBuffer[i] = '0';
        }

        // the fraction separator is always a period
        this.formatBuffer[19] = '.';

        return new String(this.formatBuffer, 0, 29);
    }


    @Override
    public DateTimeValue getDateTimeValue(int col, BaseExceptions exceptions) throws SQLException
    {
        if (this.isNull) return null;

        // This getString ignores its column argument; the padded 29-character form is what gets
        // parsed.
        String asString = getString(30, exceptions);
        // The column value -9999 selects parseLiteral on the trimmed text; any other column uses
        // the connection-aware parse.
        if (col != -9999)
        {
            return DateTimeValue.parse(asString, this.connection);
        }
        else
        {
            return DateTimeValue.parseLiteral(asString.trim());
        }
    }


    void parseFields()
    {
        final int len = this.dataLength;

        if (8 == len)
        {
            // a time-only value gets today's date, as in getString
            Calendar today = Calendar.getInstance();
            this.year = today.get(Calendar.YEAR);
            // Calendar months are zero-based, hence the plus one.
            this.month = today.get(Calendar.MONTH) + 1;
            this.day = today.get(Calendar.DAY_OF_MONTH);
            this.hour = 10 * (data[0] - '0') + (data[1] - '0');
            this.minute = 10 * (data[3] - '0') + (data[4] - '0');
            this.second = 10 * (data[6] - '0') + (data[7] - '0');
            nanos = 0;
            return;
        }

        // year, month, day
        this.year = 1000 * (data[0] - '0') + 100 * (data[1] - '0') + 10 * (data[2] - '0') + (data[3] - '0');
        this.month = 10 * (data[5] - '0') + (data[6] - '0');
        this.day = 10 * (data[8] - '0') + (data[9] - '0');

        // hour, minute, second
        this.hour = 10 * (data[11] - '0') + (data[12] - '0');
        this.minute = 10 * (data[14] - '0') + (data[15] - '0');
        this.second = 10 * (data[17] - '0') + (data[18] - '0');

        // fraction, scaled to nanoseconds
        nanos = 0;
        int pos = 19;
        if (pos < len)
        {
            pos++; // skip the decimal point
            int digits = len - pos;
            int field = 0;
            for (int i = 1; i <= digits; i++)
            {
                field = 10 * field + (data[pos++] - '0');
            }
            nanos = field;
            for (int i = 9; i > digits; i--)
            {
                nanos = 10 * nanos;
            }
        }
    }


    @Override
    public Timestamp getCalendarTimestamp(Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        if (this.isNull) return null;

        parseFields();

        cal.clear();
        cal.set(this.year, this.month - 1, this.day, this.hour, this.minute,
            this.second);

        Timestamp value = new Timestamp(cal.getTimeInMillis());
        value.setNanos(nanos);
        return value;
    }


    @Override
    public Date getDate(int col, BaseExceptions exceptions) throws SQLException
    {
        if (this.isNull) return null;

        parseFields();
        return new Date(this.year - 1900, this.month - 1, this.day);
    }


    @Override
    public Date getCalendarDate(int col, Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        if (this.isNull) return null;

        parseFields();

        cal.clear();
        cal.set(this.year, this.month - 1, this.day, this.hour, this.minute,
            this.second);

        return new Date(cal.getTimeInMillis());
    }


    @Override
    public Time getTime(int col, BaseExceptions exceptions) throws SQLException
    {
        if (this.isNull) return null;

        parseFields();
        // Uses the deprecated Time constructor: the time of day is taken in the default time zone,
        // and nanos are ignored.
        return new Time(this.hour, this.minute, this.second);
    }


    @Override
    public Time getCalendarTime(int col, Calendar cal, BaseExceptions exceptions) throws SQLException
    {
        if (this.isNull) return null;

        parseFields();

        cal.clear();
        // The date part is fixed at the epoch day, so only the time of day, in the calendar's
        // zone, is carried.
        cal.set(1970, 0, 1, this.hour, this.minute, this.second);

        return new Time(cal.getTimeInMillis());
    }
}
