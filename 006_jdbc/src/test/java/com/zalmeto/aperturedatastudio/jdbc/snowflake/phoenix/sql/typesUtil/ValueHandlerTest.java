package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class ValueHandlerTest {

    @Test
    void spilledRowReadsBackAndUntypedStringsOrderByCodeUnit() throws IOException {
        StringValueHandler strings = new StringValueHandler(ColumnType.UNTYPED);
        IntegerValueHandler ints = new IntegerValueHandler();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BufferedOutputStream out = new BufferedOutputStream(bytes)) {
            strings.write(out, "Zürich, a longer value");
            ints.write(out, Integer.MIN_VALUE);
            strings.write(out, null);
        }
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("Zürich, a longer value", strings.read(in));
        assertEquals(Integer.MIN_VALUE, ints.read(in));
        assertNull(strings.read(in));

        assertTrue(strings.compare("B", "a") < 0);
        assertEquals(0, strings.compare("a", "a"));
        assertTrue(ints.compare(Integer.MIN_VALUE, 1) < 0);
    }

    @Test
    void wrongTypeCodeIsReportedAsCorruption() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BufferedOutputStream out = new BufferedOutputStream(bytes)) {
            new StringValueHandler(ColumnType.UNTYPED).write(out, "x");
        }
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertThrows(SqlException.class, () -> new IntegerValueHandler().read(in));
    }
}
