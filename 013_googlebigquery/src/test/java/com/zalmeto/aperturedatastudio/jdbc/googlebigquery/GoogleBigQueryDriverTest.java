package com.zalmeto.aperturedatastudio.jdbc.googlebigquery;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLFeatureNotSupportedException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GoogleBigQueryDriverTest {

    @Test
    void connectionFromDriverManagerClassifiesPassThroughSql() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:zalmeto:googlebigquery:Project=p;Dataset=d")) {
            assertEquals("SELECT * FROM tbl", c.nativeSQL("SELECT * FROM tbl"));
            assertThrows(SQLFeatureNotSupportedException.class, () -> c.nativeSQL("CALL proc()"));
        }
    }
}
