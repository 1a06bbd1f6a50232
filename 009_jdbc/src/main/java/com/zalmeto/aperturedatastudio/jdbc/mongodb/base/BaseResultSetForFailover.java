package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/** The result set of a connection in failover mode: a connection failure marks it unusable at once. */
public class BaseResultSetForFailover extends BaseResultSet {

    public BaseResultSetForFailover() {
    }

    public BaseResultSetForFailover(BaseStatement statement, RowDescription description, ResultSetReturn rows) throws SQLException {
        super(statement, description, rows);
    }

    @Override
    public boolean next() throws SQLException {
        try {
            return super.next();
        } catch (SQLException e) {
            if (statement.connection.isFatalException(e)) statement.connection.markInvalid(e);
            throw e;
        }
    }
}
