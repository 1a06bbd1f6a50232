/*
 * Declares the factory for the JDBC objects the driver layers use: connections, statements,
 * cursors, result sets, metadata, type and parameter helpers, and error objects. It also creates
 * the wrappers placed around a pooled connection and the statements and result sets reached
 * through it. Callers obtain each object through this interface rather than naming concrete
 * classes, and the implementation decides which classes are built. Methods that declare
 * SQLException can fail while building; the others cannot report checked errors.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

import com.zalmeto.aperturedatastudio.jdbcx.autorest.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.autorest.base.BasePooledConnection;
import com.zalmeto.aperturedatastudio.jdbcx.autorest.base.CallableStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.autorest.base.DatabaseMetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.autorest.base.JdbcConnectionAdapter;
import com.zalmeto.aperturedatastudio.jdbcx.autorest.base.JdbcResultSetBase;
import com.zalmeto.aperturedatastudio.jdbcx.autorest.base.PreparedStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.autorest.base.ResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.autorest.base.StatementWrapper;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract interface BaseClassCreator
{
  /**
   * Interface fields are implicitly public static final, so every implementation exposes this
   * constant.
   */
  String revision = "$Revision$";

  BaseConnection getConnection();

  JdbcResultSetBase createRowSet(JdbcConnectionAdapter adapter, BaseConnection connection) throws SQLException;

  /**
   * The three int arguments are the JDBC result set type, concurrency and holdability codes, the
   * same ones taken by java.sql.Connection.createStatement.
   */
  BaseStatement createStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException;

  BaseResultSet createResultSet(BaseStatement statement, ResultSetSpec spec);

  ConnectionAdapter wrapConnection(Connection connection);

  BaseDatabaseMetaData createDatabaseMetaData(BaseConnection connection, DatabaseMetaDataOptions options) throws SQLException;

  SqlDataTypeInfo createSqlDataTypeInfo(ColumnDescriptor column);

  /**
   * Takes the same three result set codes as createStatement, plus a flag, statement options and a
   * column name array.
   */
  BasePreparedStatement createPreparedStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, boolean flag, StatementOptions options, String[] columnNames) throws SQLException;

  ParameterBinder createParameterBinder(BasePreparedStatement statement, ResultSetSpec spec);

  ParameterList createTypeMapper(StatementHandle handle, StatementOptions options, TypeMapping mapping) throws SQLException;

  ErrorMessage createErrorMessage(Object source, BaseExceptions exceptions);

  StatementHandle createCursor(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException;

  /**
   * Each wrapper factory pairs a plain JDBC object with the BaseConnectionWrapper that owns it.
   */
  CallableStatementWrapper createCallableStatementWrapper(BaseConnectionWrapper connection, CallableStatement statement);

  BaseConnectionWrapper createConnectionWrapper(BasePooledConnection pooledConnection, BaseExceptions exceptions);

  DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData metaData, BaseConnectionWrapper connection);

  BasePooledConnection createPooledConnection(BaseConnection connection);

  PreparedStatementWrapper createPreparedStatementWrapper(BaseConnectionWrapper  connection, PreparedStatement statement);

  /**
   * Ties the result set to both its statement wrapper and its connection wrapper, whereas
   * createBasicResultSetWrapper below takes only the connection wrapper.
   */
  ResultSetWrapper createResultSetWrapper(StatementWrapper statement, ResultSet resultSet, BaseConnectionWrapper connectionWrapper) throws SQLException;

  ResultSetWrapper createBasicResultSetWrapper(ResultSet resultSet, BaseConnectionWrapper connectionWrapper) throws SQLException;

  StatementWrapper createStatementWrapper(BaseConnectionWrapper connection, Statement statement);

  BaseExceptions getExceptions(String name) throws SQLException;

  BaseExceptions createExceptionsFromMessages(BaseMessages messages, boolean flag) throws SQLException;
}
