package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.UUID;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter.SnowflakeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter.SnowflakeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.FloatConverter;
import org.junit.jupiter.api.Test;

class ValueConverterTest {

    @Test
    void negativeMillisBorrowFromTheSeconds() {
        IntSeconds t = ValueConverter.timeFromMillis(-1500L);
        assertEquals(-2, t.getSeconds());
        assertEquals(500_000_000, t.getNanos());
        LongSeconds ts = ValueConverter.timestampFromMillis(1_700_000_000_123L);
        assertEquals(1_700_000_000L, ts.getSeconds());
        assertEquals(123_000_000, ts.getNanos());
        assertEquals("2023-11-14 22:13:20.123", ts.formatFraction());
    }

    @Test
    void timestampKeepsSecondsAndNanos() {
        Timestamp source = new Timestamp(1_700_000_000_123L);
        source.setNanos(123_456_789);
        LongSeconds ts = ValueConverter.timestampFromTimestamp(source);
        assertEquals(1_700_000_000L, ts.getSeconds());
        assertEquals(123_456_789, ts.getNanos());
    }

    @Test
    void uuidBitsAreBigEndian() {
        UUID id = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        byte[] expected = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).array();
        BinaryValue bits = ValueConverter.bitFromUuid(id);
        assertArrayEquals(expected, bits.getBytes());
    }

    /** A null float of a column without literal formatting is displayed as null, as a double is. */
    @Test
    void nullFloatIsDisplayed() throws Exception {
        NativeTable table = new NativeCatalog(new SnowflakeMetaData(new MetaDatabase("Snowflake"), new SnowflakeFactory(), null)).createTable();
        assertEquals("null", FloatConverter.INSTANCE.toDisplayString(null, table.createColumn(table, "REAL"), null));
    }

    @Test
    void smallNumbersAreShared() {
        assertSame(ValueConverter.internInteger(1000), ValueConverter.internInteger(1000));
        assertSame(ValueConverter.internLong(-128), ValueConverter.internLong(-128));
        assertEquals(Integer.valueOf(5000), ValueConverter.internInteger(5000));
    }
}
