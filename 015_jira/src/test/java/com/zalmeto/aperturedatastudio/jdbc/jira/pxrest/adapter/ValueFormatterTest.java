package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DateValue;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** How column values are written into request bodies and parameters. */
class ValueFormatterTest
{
    private static final DateValue MARCH_5 = new DateValue(Instant.parse("2024-03-05T13:45:10.250Z").toEpochMilli(), 0);

    @Test
    void datesAndTimestamps()
    {
        assertEquals("\"2024-03-05\"", ValueFormatter.formatValue(Types.DATE, MARCH_5, null, true));
        assertEquals("2024-03-05T13:45:10.250", ValueFormatter.formatValue(Types.TIMESTAMP, MARCH_5, null, false));
        assertEquals("1709646310", ValueFormatter.formatValue(Types.TIMESTAMP, MARCH_5, "#s", false));
    }

    @Test
    void aTimestampWithTimeZoneIsWrittenInItsOffset()
    {
        // 95: timestamp with time zone, here one hour east of UTC
        DateValue plusOne = new DateValue(MARCH_5.getMillis(), 3600000);
        assertEquals("2024-03-05T14:45:10.250+0100", ValueFormatter.formatValue(95, plusOne, null, false));
    }

    @Test
    void textNumbersAndBinary()
    {
        assertEquals("\"a\\\"b\"", ValueFormatter.formatValue(Types.VARCHAR, "a\"b", null, true));
        assertEquals("%00a%00", ValueFormatter.formatValue(Types.VARCHAR, "a", null, false, true));
        assertEquals("1000", ValueFormatter.formatValue(Types.VARCHAR, new BigDecimal("1E+3"), null, true));
        assertEquals("\"aGk=\"", ValueFormatter.formatValue(Types.LONGVARBINARY, new BinaryValue("hi".getBytes(StandardCharsets.UTF_8)), null, true));
    }
}
