/*
 * Creates each wrapper directly through its constructor, with no reflection:
 * DatabaseMetaDataWrapper, ResultSetWrapper or StatementWrapper, each given the wrapped JDBC
 * object and the connection wrapper. DriverNames installs this factory unless the
 * DDTEK.includeFinalizers system property equals FALSE, ignoring case. Any exception a constructor
 * throws reaches the caller, and no method here returns null.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseConnectionWrapper;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Factory for object wrappers - the wrapper instances are created directly.
 *
 */
public class PlainWrapperFactory extends DefaultClassCreator {
    private static String footprint = "$Revision$";

    @Override
    public com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDatabaseMetaDataWrapper createDatabaseMetaDataWrapper(
            final DatabaseMetaData databaseMetaData, final BaseConnectionWrapper connectionWrapper) {
        com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDatabaseMetaDataWrapper databaseMetaDataWrapper = new com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.DatabaseMetaDataWrapper(
                databaseMetaData, connectionWrapper);
        return databaseMetaDataWrapper;
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper createResultSetWrapper(
            final com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper statement, final ResultSet resultset,
            final BaseConnectionWrapper connectionWrapper) throws SQLException {
        // The statement-aware variant passes the statement wrapper to ResultSetWrapper along with
        // the result set and connection wrapper.
        com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper resultsetWrapper = new com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.ResultSetWrapper(
                statement, resultset, connectionWrapper);
        return resultsetWrapper;
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper createResultSetWrapper(final ResultSet resultset,
            final BaseConnectionWrapper connectionWrapper) throws SQLException {
        // Without a statement, only the result set and connection wrapper are passed.
        com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper resultsetWrapper = new com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.ResultSetWrapper(
                resultset, connectionWrapper);
        return resultsetWrapper;
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper createStatementWrapper(final BaseConnectionWrapper connectionWrapper,
            final Statement statement) {
        com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper statementWrapper = new com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.StatementWrapper(
                connectionWrapper, statement);
        return statementWrapper;
    }
}
