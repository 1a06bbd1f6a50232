package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.QueryTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;

/**
 * The rows a session's table holds, read into a list.
 */
public class TableNavigator extends NavigatorList {

    public TableNavigator(SqlSession session, QueryTable table) {
        super(session, null);
        RowLookup rows = table.rowsFor(session);
        while (rows.hasNext()) {
            addRow(rows.nextRow().toArray());
        }
    }
}
