package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class SqlErrorsTest {

    @Test
    void codesTakeTextAndStateFromTheTable() {
        SqlException e = SqlErrors.create(ErrorCodes.GENERAL_ERROR);
        assertEquals("S1000", e.getSQLState());
        assertEquals(-458, e.getErrorCode());
        assertEquals("General error", e.getMessage());

        SqlException named = SqlErrors.createNamed(ErrorCodes.X_3B001, "SP1");
        assertEquals("3B001", named.getSQLState());
        assertTrue(named.getMessage().contains("SP1"), named.getMessage());

        IOException io = new IOException("disk");
        assertSame(io, SqlErrors.wrap(ErrorCodes.GENERAL_ERROR, io).getCause());
        assertEquals("02000", SqlException.NO_ROWS_AFFECTED.getSQLState());
    }

    @Test
    void codeOutsideTheTableStillGivesAnError() {
        SqlException e = ErrorFactory.createErrorWithArgs(9615, new Object[] { "XML" });
        assertEquals("S1000", e.getSQLState());
        assertEquals(-9615, e.getErrorCode());
        assertTrue(e.getMessage().contains("9615") && e.getMessage().contains("XML"), e.getMessage());
    }
}
