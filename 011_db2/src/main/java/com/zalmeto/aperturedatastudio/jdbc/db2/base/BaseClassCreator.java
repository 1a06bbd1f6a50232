package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbcx.db2.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.BasePooledConnection;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.CallableStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.DataSourceImpl;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.DatabaseMetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.PreparedStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.ResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.StatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.db2.base.XAConnectionImpl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Makes the driver's JDBC objects; ConnectionFactory picks the implementation. */
public interface BaseClassCreator {

  BaseConnection createConnection();

  XAConnectionImpl createXAConnection(DataSourceImpl dataSource, BaseConnection conn) throws SQLException;

  CallableStatementImpl createCallableStatement(BaseConnection connection, String sql, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability) throws SQLException;

  PoolableCallableStatement createPoolableCallableStatement(CallableStatementImpl call, LogicalConnection logicalConn);

  CallableStatementAdapter createCallableStatementAdapter(Connection conn);

  BaseDatabaseMetaData createDatabaseMetaData(BaseConnection conn, MetaDataContext drs) throws SQLException;

  ParameterMetaDataImpl createParameterMetaData(ParameterRow parameters);

  BasePreparedStatement createPreparedStatement(BaseConnection conn, String sql, int type, int concurrency,
      int holdability, boolean isCall, ColumnSet columnSet, String[] columnNames) throws SQLException;

  PoolablePreparedStatement createPoolablePreparedStatement(BasePreparedStatement ps, LogicalConnection logicalConn);

  ResultSetImpl createResultSet(StatementImpl qs, ColumnSet columnSet, ResultCursor pcn) throws SQLException;

  ColumnMetaData createResultSetMetaData(Object columnSet, BaseExceptions exceptions);

  StatementImpl createStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException;

  CallableStatementWrapper createCallableStatementWrapper(BaseConnectionWrapper cw, CallableStatement cs);

  BaseConnectionWrapper createConnectionWrapper(BasePooledConnection pcon, BaseExceptions exceptions);

  DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData dmd, BaseConnectionWrapper cw);

  BasePooledConnection createPooledConnection(BaseConnection conn);

  PreparedStatementWrapper createPreparedStatementWrapper(BaseConnectionWrapper cw, PreparedStatement ps);

  ResultSetWrapper createWrappedResultSet(StatementWrapper csw, ResultSet rs, BaseConnectionWrapper cw)
      throws SQLException;

  ResultSetWrapper createWrappedResultSetFromSet(ResultSet rs, BaseConnectionWrapper cw) throws SQLException;

  StatementWrapper createStatementWrapper(BaseConnectionWrapper cw, Statement s);

  BaseExceptions createExceptions(String severity) throws SQLException;

  BaseExceptions createExceptionsFromMessages(BaseMessages messages, boolean nt4) throws SQLException;
}
