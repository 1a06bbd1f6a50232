package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;

import java.sql.Blob;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** The values a Snowflake row is put into: binary and boolean columns from the wire form. */
class ColumnValuesTest {
    private final BaseExceptions ex = new BaseExceptions();

    @Test
    void binaryColumnGivesHexTextAndBlob() throws SQLException {
        BinaryValue v = new BinaryValue(null);
        v.setValue(new ByteArrayValue(new byte[] {1, (byte) 0xAB, 2, 3}, false));
        assertEquals("01AB0203", v.getString(-1, ex));
        assertEquals("01AB", v.getString(4, ex));
        Blob blob = v.getBlob(null, ex);
        assertArrayEquals(new byte[] {(byte) 0xAB, 2}, blob.getBytes(2, 2));
        assertEquals(3, blob.position(new byte[] {2, 3}, 1));
        v.setValue(new ByteArrayValue(new byte[] {9}, false));
        assertEquals("09", v.getString(-1, ex));
        v.setValue(null);
        assertNull(v.getString(-1, ex));
    }

    @Test
    void booleanColumnTakesFirstByte() throws SQLException {
        BooleanValue v = new BooleanValue(null);
        v.setValue(new ByteArrayValue(new byte[] {7, 0}, false));
        assertTrue(v.getBoolean(ex));
        v.setValue(null);
        assertNull(v.getObject());
    }
}
