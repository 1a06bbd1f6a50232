package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/** The prepared statement of a connection in failover mode: a connection failure marks it unusable at once. */
public class BasePreparedStatementForFailover extends BasePreparedStatement {

    public BasePreparedStatementForFailover() {
    }

    public BasePreparedStatementForFailover(BaseConnection connection, String sql, int type, int concurrency, int holdability,
                                            boolean generatedKeys, RowDescription fields, String[] columnNames) throws SQLException {
        super(connection, sql, type, concurrency, holdability, generatedKeys, fields, columnNames);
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
