package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rowio;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CalendarRowReader;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads the fields of a buffer handed over by native code, dates and times in UTC. Closing it
 * only marks the end of the reading; the buffer belongs to the caller.
 */
public class ByteBufferReader extends CalendarRowReader implements AutoCloseable {

    public ByteBufferReader(byte[] buffer, int offset, int length) {
        super(buffer, offset, length, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

    /** Moves to the end of the buffer, so nothing more is read. */
    @Override
    public void close() {
        position = limit;
    }
}
