package com.zalmeto.aperturedatastudio.jdbc.jira.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseMessages;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BasePreparedStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.SqlStatement;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BasePooledConnection;
import com.zalmeto.aperturedatastudio.jdbcx.jira.base.CallableStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.DatabaseMetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.jira.base.PreparedStatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.ResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.jira.base.RowSource;
import com.zalmeto.aperturedatastudio.jdbcx.jira.base.RowSourceInfo;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.StatementWrapper;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the driver specific implementation classes.
 */
public interface BaseClassCreator {

	/**
	 * An interface field is implicitly public static final, so every implementing class exposes
	 * this value. The methods below fall into two groups. Core objects are created from a
	 * BaseConnection, and wrappers are created around standard java.sql objects with a
	 * BaseConnectionWrapper. The two wrapResultSet overloads differ only in whether a
	 * StatementWrapper is supplied.
	 */
	public static final String footprint = "$Revision$";

	/**
	 * This is the only member that creates nothing and takes no argument. The create methods each
	 * receive the connection they work on as a parameter.
	 */
	BaseConnection getConnection();

	/**
	 * Creates an instance of RowSource implementation.
	 * 
	 * @param info is the row source information
	 * @param connection is the JDBC connection
	 * @return RowSource
	 * @throws SQLException
	 */
	RowSource createRowSource(RowSourceInfo info, BaseConnection connection) throws SQLException;

	/**
	 * Creates an instance of SqlStatement implementation.
	 * 
	 * @param connection is the JDBC connection
	 * @param query is the actual query
	 * @param rsType is the result set type
	 * @param concurrency is the result set concurrency
	 * @param holdability is the result set holdability
	 * @return SqlStatement
	 * @throws SQLException
	 */
	SqlStatement createSqlStatement(BaseConnection connection, String query, int rsType, int concurrency, int holdability) throws SQLException;
	
	/**
	 * Creates an instance of ResultHandle implementation
	 * 
	 * @param statement is the SQL statement that managed this result read request
	 * @param parameters is the actual parameters associated with the statement 
	 * @return ResultHandle
	 */
	ResultHandle createResultHandle(SqlStatement statement, ParameterList parameters);

	/** 
	 * Creates an Instance of Connection implementation...
	 * 
	 * @param connection the JDBC connection
	 * @return WrappedConnection
	 */
	WrappedConnection wrapConnection(Connection connection);

	/**
	 * Creates an Instance of DatabaseMetaData implementation class 
	 * 
	 * @param connection is the JDBC connection
	 * @param functions is the implementation defined capabilities of a database
	 * @return DatabaseMetaData
	 * @throws SQLException
	 */
	BaseDatabaseMetaData createDatabaseMetaData(BaseConnection connection, DatabaseMetaDataSpec functions) throws SQLException;

	/**
	 * Creates an Instance of ColumnInfo implementation
	 * 
	 * @param spec is a specification of the column(s)
	 * @return ColumnInfo
	 */
	ColumnInfo createColumnInfo(ColumnSpec spec);

	/**
	 * Creates ane Instance of PreparedStatement implementation
	 * 
	 * @param connection       is the JDBC connection
	 * @param statement        is the actual prepared statement for a database query
	 * @param resultSetType    is the result set type
	 * @param resultSetCurrent is the result set concurrency
	 * @param resultSetHolds   is the result set holdability
	 * @param queryStatement   is a flag
	 * @param queryVisitor     is the query visitor
	 * @param returning        is an array of names
	 * @return BasePreparedStatement
	 * @throws SQLException
	 */
	BasePreparedStatement createPreparedStatement(BaseConnection connection, String statement,
			int resultSetType, int resultSetCurrent, int resultSetHolds, boolean queryStatement, QueryVisitor queryVisitor, String[] returning) throws SQLException;

	/**
	 * Creates ane Instance of ParameterSetter implementation
	 * 
	 * @param baseStatement is of type preparedStatement
	 * @param params is a bag of param. to set
	 * @return ParameterSetter
	 * 
	 */
	ParameterSetter createParameterSetter(BasePreparedStatement baseStatement, ParameterList params);

	/**
	 * Creates an instance of ResultSet implementation
	 * 
	 * @param reader of type Cursor
	 * @param visitor of type QueryVisitor
	 * @param props is the result set options
	 * @return ResultSetImpl
	 * @throws SQLException
	 */
	ResultSetImpl createResultSet(Cursor reader, QueryVisitor visitor, ResultSetOptions props) throws SQLException;

	/**
	 * Creates an instance of ErrorInfo implementation
	 * 
	 * @param wrapper is an item that manages an error by holding the wrapped elements together
	 * @param error   is the thrown error that will be set
	 * @return ErrorInfo
	 */
	ErrorInfo createErrorInfo(Object wrapper, BaseExceptions error);

	/**
	 * Creates an instance of Cursor implementation
	 * 
	 * @param connection       is the JDBC connection
	 * @param resultSetType    is the result set type
	 * @param resultSetCurrent is the result set concurrency
	 * @param resultSetHolds   is the result set holdability
	 * @return Cursor
	 * @throws SQLException
	 */
	Cursor createCursor(BaseConnection connection, int resultSetType, int resultSetCurrent, int resultSetHolds) throws SQLException;

	/**
	 * Creates an instance of CallableStatementWrapper implementation
	 * 
	 * @param connection is a JDBC Connection
	 * @param statement is a JDBC CallableStatement
	 * @return CallableStatementWrapper
	 */
	CallableStatementWrapper createCallableStatementWrapper(BaseConnectionWrapper connection, CallableStatement statement);
	
	/**
	 * Creates an instance of BaseConnectionWrapper implementation
	 * 
	 * @param connection is the pooled connection
	 * @param handler is the exceptions handler
	 * @return ConnectionWrapper
	 */
	BaseConnectionWrapper createConnectionWrapper(BasePooledConnection connection, BaseExceptions handler);

	/**
	 * Creates an instance of DatabaseMetaDataWrapper implementation
	 * 
	 * @param databaseMetaData is the JDBC DatabaseMetaData
	 * @param connection is a JDBC connection
	 * @return DatabaseMetaDataWrapper
	 */
	DatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData databaseMetaData, BaseConnectionWrapper connection);

	/**
	 * Creates an instance of BasePooledConnection implementation
	 * 
	 * @param connection
	 * @return BasePooledConnection
	 */
	BasePooledConnection createPooledConnection(BaseConnection connection);

	/**
	 * Creates an instance of PreparedStatementWrapper implementation
	 * 
	 * @param connection is a connection
	 * @param preparedStatement is a prepared statement
	 * @return PreparedStatementWrapper
	 */
	PreparedStatementWrapper createPreparedStatementWrapper(BaseConnectionWrapper connection, PreparedStatement preparedStatement);

	/**
	 * Creates an instance of ResultSetWrapper implementation
	 * 
	 * @param statement is a JDBC StatementWrapper
	 * @param result is a JDBC Result
	 * @param connection is the JDBC connection
	 * @return ResultSetWrapper
	 * @throws SQLException
	 */
	ResultSetWrapper wrapResultSet(StatementWrapper statement, ResultSet result, BaseConnectionWrapper connection) throws SQLException;

	/**
	 * Creates an instance of ResultSetWrapper implementation
	 * 
	 * @param result is a JDBC ResultSet
	 * @param connection is the JDBC ConnectionWrapper
	 * @return ResultSetWrapper
	 * @throws SQLException 
	 */	
	ResultSetWrapper wrapResultSet(ResultSet result, BaseConnectionWrapper connection) throws SQLException;

	/**
	 * Creates an instance of StatementWrapper implementation
	 * 
	 * @param connection is the ConnectionWrapper
	 * @param statement  is the JDBC Statement
	 * @return StatementWrapper
	 */
	StatementWrapper createStatementWrapper(BaseConnectionWrapper connection, Statement statement);

	/**
	 * Creates an instance of BaseExceptions implementation
	 * 
	 * @param string is the exceptions message
	 * @return BaseExceptions
	 * @throws SQLException
	 */
	BaseExceptions createException(String string) throws SQLException;

	/**
	 * Creates an instance of BaseExceptions implementation
	 * 
	 * @param messages of type BaseMessages
	 * @param optional a flag boolean
	 * @return BaseExceptions
	 * @throws SQLException
	 */
	BaseExceptions createExceptionFromMessages(BaseMessages messages, boolean optional) throws SQLException;
}
