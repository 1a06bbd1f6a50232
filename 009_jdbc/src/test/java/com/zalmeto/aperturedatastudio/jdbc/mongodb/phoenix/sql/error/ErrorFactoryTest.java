package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Engine errors take HSQLDB's texts and states; a code HSQLDB lacks is a general error. */
class ErrorFactoryTest {

    @Test
    void engineCodesGetTheirStateAndText() {
        SqlException e = ErrorFactory.error(452, "map.xml");
        assertEquals("file input/output error: map.xml", e.getMessage());
        assertEquals("S1000", e.getSQLState());
        assertEquals(-452, e.getVendorCode());
        assertEquals("40001", ErrorFactory.getStateString(4861));

        SqlException unknown = ErrorFactory.error(9542);
        assertEquals("S1000", unknown.getSQLState());
        assertEquals("Error 9542", unknown.getMessage());
    }
}
