package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/** The JDBC value holders: conversions, range errors, clones and the setNull type rule. */
class ValueDataTest {
    private final BaseExceptions ex = new BaseExceptions();

    @Test
    void doubleConvertsWithRangeChecks() throws SQLException {
        DoubleData d = new DoubleData(null);
        d.setDouble(300.5);
        assertEquals(300, d.getInt(ex));
        SQLException e = assertThrows(SQLException.class, () -> d.getByte(ex));
        assertEquals(6104, e.getErrorCode());
        d.setDouble(0.1);
        assertEquals(new BigDecimal("0.1"), d.getBigDecimal(ex));
        BaseData clone = d.cloneData();
        assertEquals(0.1, clone.getObject());
    }

    @Test
    void booleanParsesTextAndRejectsForeignNullType() throws SQLException {
        BooleanVariant b = new BooleanVariant(null);
        b.setString(" TRUE ");
        assertTrue(b.getBoolean(ex));
        b.setString("yes");
        assertEquals(Boolean.TRUE, b.getObject());
        assertEquals("1", b.getBigDecimal(ex).toPlainString());
        b.setNull(Types.BIT);
        assertNull(b.getObject());
        SQLException e = assertThrows(SQLException.class, () -> b.setNull(Types.VARCHAR));
        assertEquals("HY000", e.getSQLState());
    }

    @Test
    void longCopiesValueAndNullState() throws SQLException {
        LongData source = new LongData(null);
        source.setLong(12345678901L);
        LongData target = new LongData(null);
        target.assignFrom(source);
        assertEquals(12345678901L, target.getLong());
        assertEquals("1234", target.getStringLimited(4, ex));
        source.setNull(Types.INTEGER);
        target.assignFrom(source);
        assertNull(target.getObject());
    }

    @Test
    void textStreamsAreCappedAndClobReadsTheText() throws Exception {
        StringData s = new StringData(null, Types.VARCHAR, 4);
        s.setString("hello world");
        assertEquals("hello", new String(s.getAsciiStream(5, null, ex).readAllBytes()));
        char[] c = new char[20];
        assertEquals(3, s.getCharacterStream(6, null, ex).read(c));
        assertEquals("hello", s.getClob(null, ex).getSubString(1, 5));
        assertEquals("hello world", s.cloneData().getString(-1, ex));
    }

    @Test
    void blobKeepsItsBytesWhenTheNextRowIsRead() throws Exception {
        BaseConnection connection = ConnectionFactory.openConnection("Snowflake");
        AbstractBlobData value = new AbstractBlobData(connection, Types.BLOB) {};
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(rows);
        for (byte[] row : new byte[][] {{1, 2, 3}, {7, 8, 9}}) {
            writer.writeBoolean(false);
            writer.writeBinaryStream(new ByteArrayInputStream(row), false);
        }
        DataReader reader = new DataReader(new ByteArrayInputStream(rows.toByteArray()));
        value.readValue(reader);
        Blob blob = value.getBlob(connection, ex);
        value.readValue(reader);
        assertArrayEquals(new byte[] {1, 2, 3}, blob.getBytes(1, 3));
        assertArrayEquals(new byte[] {7, 8, 9}, value.getBytes(-1, ex));
    }

    @Test
    void textReadsAsNumberAndTimestamp() throws SQLException {
        StringData s = new StringData(null, Types.VARCHAR, 4);
        s.setString(" 42 ");
        assertEquals(42L, s.getLong(ex));
        s.setString("2024-01-02");
        assertEquals("2024-01-02 00:00:00.0", s.getVariant(0, ex).toStandardString());
        s.setString("not a date");
        assertEquals(6024, assertThrows(SQLException.class, () -> s.getVariant(0, ex)).getErrorCode());
    }
}
