package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;

/**
 * The rows of a result table of the store (a report), read to the end and kept in memory so the
 * session can page through them.
 */
public class RowNavigator extends ArrayRowCollector {

    public RowNavigator(Session session, ResultTable table) {
        super(Math.max(table.getRowCount(), 16));
        int count = table.getFieldCount();
        try {
            while (table.read()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = table.getData(i);
                }
                add(row);
            }
        } finally {
            table.close();
        }
    }
}
