package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import org.junit.jupiter.api.Test;

import java.sql.Types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GET_STATS report: the row counters while statistics are gathered, a notice otherwise.
 */
class MongoDBStatsTest {

    @Test
    void reportsCountersOnlyWhenEnabled() throws Exception {
        MongoDBStats stats = new MongoDBStats();
        stats.nativeRowsFromServer = 120;
        stats.rowsReturnedToHsql = 7;

        MongoDBReportReader enabled = stats.getReader(true);
        assertEquals(2, enabled.getFieldCount());
        assertEquals("VALUE", enabled.getName(1));
        assertEquals(Types.VARCHAR, enabled.getSqlType(1));
        assertTrue(enabled.read());
        assertEquals("Native Rows From Server", enabled.getData(0));
        assertEquals("120", enabled.getData(1));
        assertTrue(enabled.read());
        assertEquals("7", enabled.getData(1));
        assertFalse(enabled.read());

        stats.reset();
        MongoDBReportReader disabled = stats.getReader(false);
        assertEquals(1, disabled.getRowCount());
        assertTrue(disabled.read());
        assertEquals("Disabled", disabled.getData(1));
    }
}
