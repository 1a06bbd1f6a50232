/*
 * Holds one TIME column value for a Phoenix connection as a PhoenixTime of seconds, nanoseconds
 * and zone offset, and converts it into JDBC Time, Timestamp, String and TimeValue results. A
 * value comes in through setValue, readData or copyFrom and goes out through writeData or the
 * getters, and most getters check isNull before converting anything. Conversions to Time go
 * through getTimeValue, which shifts by the calendar zone's raw offset and, when the
 * applyclienttimezone property is set, by the stored zone offset. The calendar comes from the
 * connection at construction, and formatString clears and reuses it.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ValueReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ValueWriter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DateTimeUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.PhoenixTime;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class PhoenixTimeAccessor extends DataValue implements ColumnType {

    private Calendar calendar;
    private PhoenixTime timeValue;
    /**
     * Read once from the connection properties; when true, getTimeValue adds the stored offset to
     * the seconds before converting.
     */
    private boolean applyClientTimezone;
    /**
     * Number of fractional-second digits that formatString keeps; zero drops the fraction
     * entirely.
     */
    private short scale;

    PhoenixTimeAccessor(BaseConnection baseConnection, int scale) {
        this.connection = baseConnection;
        this.scale = (short) scale;
        this.sqlType = 60;

        // Casts the connection's impl, so it must be a BasePhoenixConnection or construction fails
        // with ClassCastException.
        BasePhoenixConnection phoenixConnection = (BasePhoenixConnection) this.connection.impl;
        this.applyClientTimezone = phoenixConnection.connectionProperties.getBoolean("applyclienttimezone");
        this.calendar = phoenixConnection.getCalendar();
    }

    @Override
    public void writeData(ValueWriter writer) throws SQLException {
        // Writes the null flag, then seconds, nanos and offset as ints only when not null;
        // readData reads them back in exactly this order, so both methods must change together.
        writer.writeBoolean(this.isNull);
        if (!this.isNull) {
            writer.writeInt(timeValue.getSeconds());
            writer.writeInt(timeValue.getNanos());
            writer.writeInt(timeValue.getOffset());
        }
    }

    @Override
    public void readData(ValueReader reader) throws SQLException {
        this.isNull = reader.readBoolean();
        if (this.isNull) {
            this.timeValue = null;
        } else {
            int seconds = reader.readInt();
            int nanos = reader.readInt();
            int offset = reader.readInt();
            this.timeValue = new PhoenixTime(seconds, nanos, offset);
        }
    }

    /**
     * Takes the engine's TIME value (seconds of the day, nanoseconds, zone).
     */
    @Override
    public void setValue(Object object) throws SQLException {
        if (object == null) {
            this.timeValue = null;
            this.isNull = true;
        } else {
            this.isNull = false;
            // Any non-null argument that is not the sql.types TimeValue fails with
            // ClassCastException; its zone is carried across as the offset.
            com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue t = (com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue) object;
            this.timeValue = new PhoenixTime(t.getSecondsOfDay(), t.getNanos(), t.getZone());
        }
    }

    @Override
    public void setNull(int nullValueLength) throws SQLException {
        this.timeValue = null;
        this.isNull = true;
    }

    @Override
    public DataValue copyValue() throws SQLException {
        PhoenixTimeAccessor dataValue = new PhoenixTimeAccessor(connection, scale);
        // The copy shares the same PhoenixTime object rather than building a new one, and its
        // constructor reads the connection properties again.
        dataValue.timeValue = timeValue;
        dataValue.isNull = isNull;
        return dataValue;
    }

    @Override
    public Object getObject() throws SQLException {
        if (isNull) {
            return null;
        } else {
            return getTimeValue(null);
        }
    }

    /**
     * Kept across calls to formatString and emptied with setLength(0) before each reuse.
     */
    StringBuilder buffer = null;
    final static String NANO_SUFFIX = ".000000000";
    @Override
    public String formatString() throws SQLException {
        Time timeValue = getTimeValue(null);
        // Clears the connection's calendar before loading the converted time, so fields left over
        // from earlier use do not leak into the formatted text.
        calendar.clear();
        calendar.setTimeInMillis(timeValue.getTime());
        // this gives us the canonical string without any fractional part
        String answer = DateTimeUtil.appendTime(new StringBuilder(), calendar).toString();
        int nanos = this.timeValue.getNanos();
        // With zero nanos, or a scale of zero, the text keeps no fractional part.
        if (nanos > 0) {
            if (buffer == null) { buffer = new StringBuilder(100); }
            else                { buffer.setLength(0); }
            buffer.append(answer);
            if (scale > 0) {
                // Pads the nine-digit fraction on the left: for nanos 5000000 and scale 3,
                // '.000000000' loses seven characters to give '.00', appending '5000000' makes
                // '.005000000', and cutting 9 minus 3 characters leaves '.005'.
                buffer.append(NANO_SUFFIX);
                String nanoValue = String.valueOf(nanos);
                int nanoValueLength = nanoValue.length();
                buffer.setLength(buffer.length() - nanoValueLength);
                buffer.append(nanoValue);
                buffer.setLength(buffer.length() - 9 + scale);
            }
            answer = buffer.toString();
        }
        return answer;
    }

    @Override
    public String getString(int defaultMax, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        try {
            String result = formatString();

            // A defaultMax of -1 means no limit; otherwise longer text is cut to defaultMax
            // characters.
            if (defaultMax != -1 && result.length() > defaultMax)
                return result.substring(0, defaultMax);
            return result;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            SQLException sqle = exceptions.createException(6024);
            sqle.initCause(e);
            throw sqle;
        }

    }

    @Override
    public Time toTime() throws SQLException {
        return getTimeValue(null);
    }

    @Override
    public Time getTime(int column, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        try {
            return getTimeValue(null);
        } catch (Exception e) {
            SQLException sqle = exceptions.createException(6024);
            sqle.initCause(e);
            throw sqle;
        }
    }

    @Override
    public Timestamp getTimestamp(BaseExceptions exceptions) throws SQLException {
        // Checks timeValue rather than isNull; every setter in this class sets the two together.
        if (timeValue == null) {
            return null;
        }
        // Seconds become milliseconds plus the whole milliseconds of the nanos, then the calendar
        // zone's offset at that instant is subtracted; for 3600 seconds in a zone one hour ahead
        // of UTC the result is 0. The stored offset is not used here.
        long     milliseconds = 1000 * timeValue.getSeconds() + timeValue.getNanos() / 1000000;
        int      timezoneOffset = this.calendar.getTimeZone().getOffset(milliseconds);
        return new Timestamp(milliseconds - timezoneOffset);
    }

    @Override
    public Time getTime(int column, Calendar calendarToUse, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        try {
            return getTimeValue(calendarToUse);
        } catch (Exception e) {
            SQLException sqle = exceptions.createException(6024);
            sqle.initCause(e);
            throw sqle;
        }
    }

    @Override
    public TimeValue getDateTime(int column, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        try {
            return getDateValue(null);
        } catch (Exception e) {
            SQLException sqle = exceptions.createException(6024);
            sqle.initCause(e);
            throw sqle;
        }
    }

    @Override
    public TimeValue getDateTime(int column, Calendar calendarToUse, BaseExceptions exceptions) throws SQLException {
        if (isNull)
            return null;

        try {
            return getDateValue(calendarToUse);
        } catch (Exception e) {
            SQLException sqle = exceptions.createException(6024);
            sqle.initCause(e);
            throw sqle;
        }
    }

    private TimeValue getDateValue(Calendar calendarToUse) {
        if (calendarToUse == null) {
            calendarToUse = calendar;
        }
        // Builds a 1970, 0, 1 value at midnight and adds the seconds plus the stored offset,
        // applying the offset whatever applyclienttimezone says.
        return new TimeValue(1970, 0, 1, 0, 0, timeValue.getSeconds() + timeValue.getOffset(), timeValue.getNanos(), calendarToUse);
    }

    private Time getTimeValue(Calendar calendarToUse) {
        // Holds whole seconds until the multiplication by 1000 below.
        int milliseconds = timeValue.getSeconds();
        if (applyClientTimezone) {
            milliseconds += timeValue.getOffset();
        }
        if (calendarToUse == null) {
            calendarToUse = calendar;
        }
        // getRawOffset excludes daylight saving; for 3600 seconds, no client offset and a raw
        // offset of 3600000 ms, the result is Time(0).
        long localTimezoneOffset = calendarToUse.getTimeZone().getRawOffset();
        long timeInMs = (milliseconds - localTimezoneOffset / 1000) * 1000L;
        // Only whole milliseconds of the nanos are added, and the sub-millisecond remainder is
        // dropped.
        if (timeValue.getNanos() > 0) {
            timeInMs += timeValue.getNanos() / 1000000;
        }
        return new Time(timeInMs);
    }

    @Override
    public void copyFrom(DataValue dvSource) throws SQLException {
        super.copyFrom(dvSource);
        // isNull as left by super.copyFrom decides whether a value is copied.
        if (isNull) {
            timeValue = null;
        } else {
            if (dvSource instanceof PhoenixTimeAccessor) {
                // A source of the same type shares its PhoenixTime object directly.
                timeValue = ((PhoenixTimeAccessor)dvSource).timeValue;
            } else  {
                // Other sources are read as a Time and split into seconds and nanos: 3723450 ms
                // gives 3723 seconds and 450000000 nanos. No offset is passed to the new
                // PhoenixTime.
                Time time = dvSource.getTime(-9999, connection.getExceptions());
                long millis = time.getTime();
                int seconds = (int)(millis / 1000);
                int  nanos = (int)(millis - seconds*1000) * 1000000;
                timeValue = new PhoenixTime(seconds, nanos);
            }
        }
        // sqlType becomes 12 after every copy, replacing the 60 set by the constructor.
        sqlType = 12;
    }
}
