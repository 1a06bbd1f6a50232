/*
 * Holds one time column as seconds, nanos and a zone offset, moves it to and from a binary stream,
 * and converts it to Time, Timestamp, DateTimeValue or text. The constructor reads the
 * applyclienttimezone flag and a calendar from the client connection, and every conversion that
 * gets no calendar uses that one. The isNull flag and t_ are set together by setValue, setNull,
 * readFrom and copyFrom, so t_ is null exactly when the value is null. Getter wrappers turn
 * unexpected exceptions into SQLException 6024 and keep the cause.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ColumnValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DataReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DataWriter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.DateTimeText;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimeColumnValue extends ColumnValue implements ValueSetter
{
    private SecondsAndNanos t_;

    private Calendar calendar;

    /**
     * Sets how many fraction digits getString shows, from 1 to 9.
     */
    private short scale;

    /**
     * When true, toSqlTime adds the stored zone offset to the seconds before converting.
     */
    private boolean applyClientTimezone;


    TimeColumnValue (BaseConnection baseconnection, int i)
    {
        connection = baseconnection;
        scale = (short) i;
        type = 60;
        ClientConnection clientConnection =
            (ClientConnection) baseconnection.clientConnection;
        applyClientTimezone = clientConnection.properties.getBoolean ("applyclienttimezone");
        // getString clears and resets this calendar on each call, so its state is not kept between
        // calls.
        calendar = clientConnection.getCalendar ();
    }

    @Override
    public void writeTo (DataWriter bmt) throws SQLException
    {
        // The layout is a null flag, then seconds, nanos and zone only when not null; readFrom
        // reads the same order, so the two must change together.
        bmt.writeBoolean (isNull);
        if (!isNull)
        {
            bmt.writeInt (t_.getSeconds ());
            bmt.writeInt (t_.getNanos ());
            bmt.writeInt (t_.getZone ());
        }
    }

    @Override
    public void readFrom (DataReader bmr) throws SQLException
    {
        isNull = bmr.readBoolean ();
        if (isNull)
            t_ = null;
        else
        {
            int i = bmr.readInt ();
            int j = bmr.readInt ();
            int k = bmr.readInt ();
            t_ = new SecondsAndNanos (i, j, k);
        }
    }

    @Override
    public void setValue (Object obj) throws SQLException
    {
        if (obj == null)
        {
            t_ = null;
            isNull = true;
        }
        else
        {
            isNull = false;
            // Only SecondsAndNanos is accepted; any other type fails the cast with
            // ClassCastException.
            t_ = (SecondsAndNanos) obj;
        }
    }

    @Override
    public void setNull (int i) throws SQLException
    {
        t_ = null;
        isNull = true;
    }

    @Override
    public ColumnValue copy () throws SQLException
    {
        TimeColumnValue l =
            new TimeColumnValue (connection, scale);
        // The copy shares the same SecondsAndNanos reference.
        l.t_ = t_;
        l.isNull = isNull;
        l.type = type;
        return ((ColumnValue) (l));
    }

    @Override
    public Object getObject () throws SQLException
    {
        if (isNull)
            return null;
        else
            return toSqlTime (null);
    }

    /**
     * Reused across getString calls, and its contents are overwritten each time.
     */
    StringBuilder builder = null;

    static final String NANOS_SUFFIX = ".000000000";

    @Override
    public String getString () throws SQLException
    {
        Time time = toSqlTime (null);
        String s;

        // Clearing and then setting the millis formats the time in the calendar's zone.
        calendar.clear ();
        calendar.setTimeInMillis (time.getTime ());

        s = DateTimeText.appendTime (new StringBuilder (), calendar).toString ();
        int i = t_.getNanos ();
        
        // The fraction is only added for positive nanos, so zero nanos gives plain time text even
        // when scale is above 0.
        if (i > 0)
        {
            if (builder == null)
            {
                builder = new StringBuilder (100);
            }
            else
            {
                builder.setLength (0);
            }

            builder.append (s);

            if (scale > 0)
            {
                // Right-align the nanosecond digits in a nine-digit fraction, then cut it to the scale
                builder.append (NANOS_SUFFIX);

                String nanoString = String.valueOf (i);
                int len = nanoString.length ();

                // With nanos 5000 (4 digits) and scale 3, the suffix trimmed by 4 is ".00000", and
                // appending gives ".000005000"; cutting 9-3=6 leaves ".000". With nanos 123456789
                // the result is ".123".
                builder.setLength (builder.length () - len);
                builder.append (nanoString);
                builder.setLength (builder.length () - (9 - scale));

            }
            s = builder.toString ();
        }
        return s;
    }

    @Override
    public String toText (int i, BaseExceptions bsc) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        try
        {
            String s = getString ();
            // A length of -1 means no limit; otherwise the text is cut to i characters.
            if (i != -1)
            {
                if (s.length () > i)
                    s = s.substring (0, i);
            }
            return s;
        }
        catch (SQLException sqlexception)
        {
            throw sqlexception;
        }
        catch (Exception exception)
        {
            SQLException sqlexception1 = bsc.createException (6024);
            sqlexception1.initCause (exception);
            throw sqlexception1;
        }
    }

    @Override
    public Time getTime () throws SQLException
    {
        if (isNull)
            return null;
        return toSqlTime (null);
    }

    @Override
    public Time getTime (int i, BaseExceptions bsc) throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return toSqlTime (null);
        }
        catch (Exception exception)
        {
            SQLException sqlexception = bsc.createException (6024);
            sqlexception.initCause (exception);
            throw sqlexception;
        }
    }

    @Override
    public Timestamp getTimestamp (BaseExceptions bsc) throws SQLException
    {
        if (t_ == null)
            return null;
        
        // For seconds 3600 and nanos 250000000, the millis are 3600250. Unlike toSqlTime, this
        // ignores the stored zone and the flag, and uses the offset at that instant, so daylight
        // saving counts.
        long i = t_.getSeconds () * 1000 + t_.getNanos () / 1000000;
        int tzOffset = calendar.getTimeZone ().getOffset (i);
       
        return new Timestamp (i - tzOffset);
    }

    @Override
    public Time getTime (int i, Calendar calendar, BaseExceptions bsc)
        throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return toSqlTime (calendar);
        }
        catch (Exception exception)
        {
            SQLException sqlexception = bsc.createException (6024);
            sqlexception.initCause (exception);
            throw sqlexception;
        }
    }

    @Override
    public DateTimeValue getDateTime (int i, BaseExceptions bsc)
        throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return toDateTime (null);
        }
        catch (Exception exception)
        {
            SQLException sqlexception = bsc.createException (6024);
            sqlexception.initCause (exception);
            throw sqlexception;
        }
    }

    @Override
    public DateTimeValue getDateTime (int i, Calendar calendar, BaseExceptions bsc)
        throws SQLException
    {
        if (isNull)
            return null;
        try
        {
            return toDateTime (calendar);
        }
        catch (Exception exception)
        {
            SQLException sqlexception = bsc.createException (6024);
            sqlexception.initCause (exception);
            throw sqlexception;
        }
    }


    private DateTimeValue toDateTime (Calendar calendar2)
    {
        // The base date is 1970-01-01, the zone offset is always added to the seconds whatever the
        // flag says, and a null calendar falls back to the connection's calendar.
        if (calendar2 == null)
            calendar2 = calendar;
        return new DateTimeValue (1970, 0, 1, 0, 0,
            t_.getSeconds () + t_.getZone (), t_.getNanos (), calendar2);
    }

    private Time toSqlTime (Calendar calendar2)
    {
        int i = t_.getSeconds ();
        if (applyClientTimezone)
            i += t_.getZone ();
        // The raw offset is used, so daylight saving is ignored. With seconds 36000 and a raw
        // offset of 3600000, l = (36000-3600)*1000 = 32400000, which shows as 10:00 in that zone.
        int j = calendar2 != null ? calendar2.getTimeZone ().getRawOffset () : calendar.getTimeZone ().getRawOffset ();
        long l = (i - (j / 1000)) * 1000L;
        if (t_.getNanos () > 0)
            l += t_.getNanos () / 1000000;
        return new Time (l);
    }

    @Override
    public void copyFrom (ColumnValue l) throws SQLException
    {
        // Runs first so that isNull reflects the source before t_ is chosen.
        super.copyFrom (l);
        if (isNull)
            t_ = null;
        else if (l instanceof TimeColumnValue)
            t_ = ((TimeColumnValue) l).t_;
        else
        {
            // Other column types are read through getTime and split into whole seconds plus the
            // leftover millis as nanos; 36000250 ms gives seconds 36000 and nanos 250000000, with
            // no zone passed.
            long l2 = l.getTime (-9999, connection.getExceptions ()).getTime ();
            int i = (int) (l2 / 1000L);
            t_ = new SecondsAndNanos (i, (int) ((l2 - i * 1000) * 1000000L));
        }
        // After a copy the type is 12, not the 60 set by the constructor.
        type = 12;
    }
}
