package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Connection;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ByteWriter;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.CharsetInfo;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Object-type binding. */
class OracleTypeSupportTest {
    final BaseExceptions exceptions = new BaseExceptions(new OracleLocalMessages());
    final OracleImplStatement stmt = new OracleImplStatement(new OracleImplConnection(new Net8Connection(exceptions), exceptions));

    static OracleTypeElement element(int typeCode) {
        OracleTypeElement e = new OracleTypeElement();
        e.typeCode = typeCode;
        e.converter = new CharsetInfo(StandardCharsets.UTF_8, 1);
        return e;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    byte[] write(DataValue value) throws Exception {
        ByteWriter w = new ByteWriter();
        int length = OracleTypeSupport.writeObject(value, w, stmt);
        byte[] all = w.toByteArray();
        assertEquals(all.length, length);
        return all;
    }

    @Test
    void writesAStructWithHeaderPatchedLengthAndNulls() throws Exception {
        OracleTypeStruct type = new OracleTypeStruct();
        type.ownerName = "SCOTT";
        type.attributes.add(element(1));
        type.attributes.add(element(6));
        type.attributes.add(element(1));
        type.attributes.add(new OracleTypeStruct());
        DataValue[] values = { new DataValue("AB", Types.VARCHAR), new DataValue(new BigDecimal("1"), Types.NUMERIC),
                null, null };
        assertArrayEquals(bytes(0x84, 0x01, 0xFE, 0, 0, 0, 15, 2, 'A', 'B', 2, 0xC1, 0x02, 0xFF, 0xFD),
                write(new OracleBaseDataStruct(type, values)));
    }

    @Test
    void writesAnArrayWithCountAndNullElements() throws Exception {
        OracleTypeArray type = new OracleTypeArray();
        type.elementType = element(23);
        DataValue[] values = { new DataValue(new byte[] { 7 }, Types.VARBINARY), new DataValue(null, Types.VARBINARY) };
        assertArrayEquals(bytes(0x88, 0x01, 0xFE, 0, 0, 0, 14, 1, 1, 0, 2, 1, 7, 0xFF),
                write(new OracleBaseDataArray(type, values)));
    }

    @Test
    void encodesNumbersDatesAndDoubles() throws Exception {
        OracleTypeArray type = new OracleTypeArray();
        type.elementType = element(6);
        DataValue[] numbers = { new DataValue(0, Types.INTEGER), new DataValue(new BigDecimal("-1"), Types.NUMERIC),
                new DataValue(new BigDecimal("0.5"), Types.NUMERIC), new DataValue(new BigDecimal("100"), Types.NUMERIC) };
        byte[] written = write(new OracleBaseDataArray(type, numbers));
        assertArrayEquals(bytes(4, 1, 0x80, 3, 0x3E, 100, 102, 2, 0xC0, 51, 2, 0xC2, 2),
                java.util.Arrays.copyOfRange(written, 10, written.length));

        type.elementType = element(12);
        written = write(new OracleBaseDataArray(type,
                new DataValue[] { new DataValue(Timestamp.valueOf("2024-01-02 03:04:05"), Types.TIMESTAMP) }));
        assertArrayEquals(bytes(1, 7, 120, 124, 1, 2, 4, 5, 6), java.util.Arrays.copyOfRange(written, 10, written.length));

        type.elementType = element(101);
        written = write(new OracleBaseDataArray(type, new DataValue[] { new DataValue(-2.0, Types.DOUBLE) }));
        assertArrayEquals(bytes(1, 8, 0x3F, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF),
                java.util.Arrays.copyOfRange(written, 10, written.length));
    }

    @Test
    void writesTheSessionZoneOfATimestampAsTheSameZoneGivenAsText() throws Exception {
        stmt.implConn.timeZone = java.time.ZoneOffset.of("+02:30");
        OracleTypeArray type = new OracleTypeArray();
        type.elementType = element(181);
        byte[] written = write(new OracleBaseDataArray(type, new DataValue[] {
                new DataValue(Timestamp.valueOf("2024-01-02 03:04:05"), Types.TIMESTAMP),
                new DataValue("2024-01-02 03:04:05 +02:30", Types.VARCHAR) }));
        byte[] value = bytes(13, 120, 124, 1, 2, 1, 35, 6, 0, 0, 0, 0, 22, 90);
        assertArrayEquals(value, java.util.Arrays.copyOfRange(written, 11, 25));
        assertArrayEquals(value, java.util.Arrays.copyOfRange(written, 25, 39));
    }
}
