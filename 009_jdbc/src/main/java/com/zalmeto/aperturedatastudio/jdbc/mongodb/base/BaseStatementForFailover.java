package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/** The statement of a connection in failover mode: a connection failure marks it unusable at once. */
public class BaseStatementForFailover extends BaseStatement {

    public BaseStatementForFailover() {
    }

    public BaseStatementForFailover(BaseConnection connection, int type, int concurrency, int holdability) throws SQLException {
        super(connection, type, concurrency, holdability);
    }

    @Override
    protected boolean run() throws SQLException {
        try {
            return super.run();
        } catch (SQLException e) {
            if (connection.isFatalException(e)) connection.markInvalid(e);
            throw e;
        }
    }
}
