package com.zalmeto.aperturedatastudio.jdbcx.mongodb.base;

import java.sql.ResultSet;

/** The result set wrapper the plain factory makes (no finalizer). */
public class ResultSetWrapper extends BaseResultSetWrapper {

    public ResultSetWrapper(BaseStatementWrapper statement, ResultSet resultSet, BaseConnectionWrapper connection) {
        super(statement, resultSet, connection);
    }

    public ResultSetWrapper(ResultSet resultSet, BaseConnectionWrapper connection) {
        super(resultSet, connection);
    }
}
