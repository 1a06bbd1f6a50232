package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.Server2Operation;

import java.sql.SQLException;

/**
 * The rows of a catalog call the server answers in the JDBC column order (GetCatalogs,
 * GetPrimaryKeys). The call goes out on the first next(), as TableTypeResultSet sends GetTables.
 */
class CallResultSet extends HiveResultSet {
    interface Call {
        boolean send(Server2Operation operation) throws SQLException;
    }

    private final Call call;
    private boolean pendingOpen = true;

    CallResultSet(HoneycombStatement statement, Call call) {
        super(statement);
        this.call = call;
    }

    @Override
    public boolean next(int bypassFetch) throws SQLException {
        if (pendingOpen) {
            pendingOpen = false;
            // the operation stays open for its rows
            ((HoneycombStatement) statement).statementType = 2;
            if (!call.send((Server2Operation) queryHandle)) {
                exhausted = true;
                return false;
            }
            queryHandle.finishExecute();
            result = ((HoneycombStatement) statement).resultSet;
        }
        return super.next(bypassFetch);
    }
}
