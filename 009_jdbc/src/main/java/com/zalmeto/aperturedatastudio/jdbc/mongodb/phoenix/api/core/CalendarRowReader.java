/*
 * Decodes time, date, timestamp and decimal values from row bytes, using the supplied Calendar and
 * the JVM default time zone to turn date fields into epoch seconds. The calendar is cleared and
 * set on every date or timestamp read, so it holds per-read state.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DecimalUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rowio.RowReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rowio.RowSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

/** Converts raw data into row.
 */
public class CalendarRowReader extends RowReader {
    static String footprint = "$Revision$";

    public Calendar calendar;

    public CalendarRowReader(byte[] data,
            int offset,
            int length,
            Calendar calendar) {
        super(data, offset, length);
        this.calendar = calendar;
    }

    public CalendarRowReader(RowSource in,
            Calendar calendar) {
        super(in);
        this.calendar = calendar;
    }

    @Override
    protected TimeValue readTime(ColumnType type) throws IOException {
        int hr = readUnsignedByte();
        int min = readUnsignedByte();
        // The wire order is hour, minute, second bytes, then an int of nanoseconds; e.g. 1, 30, 15
        // gives 5415 seconds.
        int sec = readUnsignedByte() + (min*60) + (hr*3600);
        int nanos = readInt();

        return new TimeValue(sec, nanos, 0);
    }

    @Override
    protected TimestampValue readDate(ColumnType type) throws IOException {
        // The year spans two bytes, a hundreds part and a remainder; e.g. 12 and 5 give year 1205.
        int yr = readUnsignedByte()*100 + readUnsignedByte();
        // Calendar months are zero-based.
        int month = readUnsignedByte() - 1;
        int day = readUnsignedByte();
        calendar.clear();
        calendar.set(yr, month, day);
        long time = calendar.getTimeInMillis();
        // Adds the default zone's offset at that instant before converting, so the date is shifted
        // by the local offset.
        time += TimeZone.getDefault().getOffset(time);
        if(time!=0)
            time/=1000;
        return new TimestampValue(time, 0, 0);
    }

    @Override
    protected TimestampValue readTimestamp(ColumnType type) throws IOException {
        int yr = readUnsignedByte()*100 + readUnsignedByte();
        int month = readUnsignedByte() - 1;
        int day = readUnsignedByte();
        int hr = readUnsignedByte();
        int min = readUnsignedByte();
        int sec = readUnsignedByte();
        int nanos = readInt();
        calendar.clear();
        calendar.set(yr, month, day, hr, min, sec);
        long time = calendar.getTimeInMillis();
        // The offset is passed alongside the value in seconds rather than added to it.
        int gmtOffsetSeconds = TimeZone.getDefault().getOffset(time)/1000;
        if(time!=0)
            time/=1000;
        return new TimestampValue(time, nanos, gmtOffsetSeconds);
    }

    @Override
    protected BigDecimal readDecimal(ColumnType type)
            throws IOException {
        BigInteger integer;
        byte format = readByte();
        // A format byte of 0 means the unscaled value is two's-complement bytes; any other value
        // means it is decimal text. The scale int follows in both cases.
        if(format==0){
            byte[] bytes = readByteArray();
            integer = new BigInteger(bytes);
        } else {
            String text = readString();
            integer = new BigInteger(text);
        }
        int scale = readInt();
        return DecimalUtils.normalize(new BigDecimal(integer, scale));
    }
}
