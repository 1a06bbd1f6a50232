package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseCallableStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDatabaseMetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BasePooledConnection;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BasePreparedStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseXAConnection;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.ConnectionSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Makes the driver's JDBC objects and the wrappers of pooled connections (DriverNames.factory).
 */
public interface BaseClassCreator {

    BaseXAConnection createXAConnection(ConnectionSource source, BaseConnection connection) throws SQLException;

    BaseConnection createConnection();

    BaseCallableStatement createCallableStatement(BaseConnection connection, String sql, int type, int concurrency, int holdability) throws SQLException;

    BaseCallableStatementPoolable createCallableStatementPoolable(BaseCallableStatement statement, StatementPool pool);

    BaseCallbleStatement createCallbleStatement(Connection connection);

    BaseDatabaseMetaData createDatabaseMetaData(BaseConnection connection, DatabaseMetaDataImpl meta) throws SQLException;

    BaseParameterMetaData createParameterMetaData(ParameterBinding binding);

    BasePreparedStatement createPreparedStatement(BaseConnection connection, String sql, int type, int concurrency, int holdability,
                                                  boolean generatedKeys, RowDescription fields, String[] columnNames) throws SQLException;

    BasePreparedStatementPoolable createPreparedStatementPoolable(BasePreparedStatement statement, StatementPool pool);

    BaseResultSet createResultSet(BaseStatement statement, RowDescription fields, ResultSetReturn rows) throws SQLException;

    BaseResultSetMetaData createResultSetMetaData(Object description, BaseExceptions exceptions);

    BaseStatement createStatement(BaseConnection connection, int type, int concurrency, int holdability) throws SQLException;

    BaseCallableStatementWrapper createCallableStatementWrapper(BaseConnectionWrapper connection, CallableStatement statement);

    BaseConnectionWrapper createConnectionWrapper(BasePooledConnection pooled, BaseExceptions exceptions);

    BaseDatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData meta, BaseConnectionWrapper connection);

    BasePooledConnection createPooledConnection(BaseConnection connection);

    BasePreparedStatementWrapper createPreparedStatementWrapper(BaseConnectionWrapper connection, PreparedStatement statement);

    /** The wrapper of a result set of a wrapped statement. */
    BaseResultSetWrapper createStatementResultSetWrapper(BaseStatementWrapper statement, ResultSet rs, BaseConnectionWrapper connection) throws SQLException;

    /** The same as createStatementResultSetWrapper; factories may make their own kind. */
    default BaseResultSetWrapper createResultSetWrapper(BaseStatementWrapper statement, ResultSet rs, BaseConnectionWrapper connection) throws SQLException {
        return createStatementResultSetWrapper(statement, rs, connection);
    }

    BaseResultSetWrapper createResultSetWrapper(ResultSet rs, BaseConnectionWrapper connection) throws SQLException;

    BaseStatementWrapper createStatementWrapper(BaseConnectionWrapper connection, Statement statement);

    BaseExceptions createExceptions(String driverName) throws SQLException;

    BaseExceptions createExceptionsFromMessages(BaseMessages messages, boolean withDriver) throws SQLException;
}
