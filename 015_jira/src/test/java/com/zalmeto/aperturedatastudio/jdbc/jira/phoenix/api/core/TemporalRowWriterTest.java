package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types.TimeValue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Row encoding of times and decimals. */
class TemporalRowWriterTest
{
    @Test
    void decimalIsUnscaledBytesThenScale()
    {
        TemporalRowWriter w = new TemporalRowWriter(4, Calendar.getInstance());
        w.writeData(new BigDecimal("123.45"), new ColumnType(Types.DECIMAL));
        // kind 0, byte array of length 2 (0x30 0x39 = 12345), scale 2
        assertArrayEquals(new byte[] {0, 0, 0, 0, 2, 0x30, 0x39, 0, 0, 0, 2}, w.toByteArray());
    }

    @Test
    void hugeDecimalIsWrittenAsText()
    {
        TemporalRowWriter w = new TemporalRowWriter(4, Calendar.getInstance());
        w.writeData(new BigDecimal(BigDecimal.TEN.pow(40).toString() + ".5"), new ColumnType(Types.NUMERIC));
        byte[] b = w.toByteArray();
        assertArrayEquals(new byte[] {1, 0, 0, 0, 42, '1', '0'}, java.util.Arrays.copyOf(b, 7));
        assertArrayEquals(new byte[] {0, 0, 0, 1}, java.util.Arrays.copyOfRange(b, b.length - 4, b.length));
    }

    @Test
    void timeIsHoursMinutesSecondsThenNanos()
    {
        TemporalRowWriter w = new TemporalRowWriter(4, Calendar.getInstance());
        w.writeData(new TimeValue(10 * 3600 + 20 * 60 + 30, 500_000_000), new ColumnType(Types.TIME));
        assertArrayEquals(new byte[] {10, 20, 30, 0x1D, (byte) 0xCD, 0x65, 0x00}, w.toByteArray());
        assertThrows(IllegalStateException.class,
                () -> w.writeTime(new TimeValue(0, 0), new ColumnType(Types.TIMESTAMP)));
    }
}
