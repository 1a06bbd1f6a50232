package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.SessionHandler;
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

    CallResultSet(Call call) {
        this.call = call;
    }

    @Override
    public void attach(SessionHandler sessionHandler) {
        super.attach(sessionHandler);
        HoneycombStatement stmt = (HoneycombStatement) sessionHandler;
        queryHandle = stmt.handler;
        setFetchSize(stmt.fetchSize);
        stmt.statementType = 2;
    }

    @Override
    public boolean next(int bypassFetch) throws SQLException {
        if (pendingOpen) {
            pendingOpen = false;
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
