/*
 * Builds each wrapper by loading the class named in a static field, creating it with its
 * no-argument constructor, and then calling init with the wrapped object and connection wrapper.
 * Metadata and statement failures become IllegalStateException. Result set failures become
 * SQLException, and an SQLException thrown by init passes through unchanged.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.MetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.ResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.StatementWrapper;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>
 * ReflectiveWrapperFactory class
 * </p>
 *
 */
public class ReflectiveWrapperFactory extends WrapperFactory {

  private static String footprint =
    "$Revision$";

  /**
   * These names are package-visible and not final, so code in this package can change which
   * wrapper classes get loaded before the next create call.
   */
  static String statementWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseStatementWrapper40WithFinalize";
  static String resultSetWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseResultSetWrapper40WithFinalize";
  static String metaDataWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseDatabaseMetaDataWrapper40WithFinalize";

  @Override
  public MetaDataWrapper createDatabaseMetaData(
    DatabaseMetaData metaData,
    BaseConnectionWrapper connWrap) {
	  // If loading or init fails, an unchecked exception carrying the cause is thrown.
	  MetaDataWrapper bdmd = null;
    try {
    	// The wrapper receives its delegate only through init, after construction, so both steps
    	// must succeed before it is returned.
    	bdmd = (MetaDataWrapper)Class.forName(metaDataWrapperClassName).newInstance();

    	bdmd.init(metaData, connWrap);
    } catch (Exception ex) {
      throw new IllegalStateException("Cannot create " + metaDataWrapperClassName, ex);
    }

    return bdmd;
  }

  @Override
  public ResultSetWrapper createResultSetForStatement(
    StatementWrapper stmtWrap,
    ResultSet rset, BaseConnectionWrapper theConnWrapper) throws SQLException {
	  ResultSetWrapper brsw = null;
    try {
    	// Same loading rules as createDatabaseMetaData; a failure is thrown as SQLException.
    	brsw = (ResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();

    	brsw.init(stmtWrap, rset,  theConnWrapper);
    } catch (Exception ex) {
      // An SQLException from init is rethrown as it is. Load, instantiation and cast failures are
      // wrapped, with the class name in the message.
      if (ex instanceof SQLException) {
        throw (SQLException) ex;
      }
      throw new SQLException("Cannot create " + resultSetWrapperClassName, ex);
    }

    return brsw;
  }

  @Override
  public ResultSetWrapper createResultSet(ResultSet rset, BaseConnectionWrapper theConnWrapper) throws SQLException {
	  ResultSetWrapper brsw = null;
    try {
    	brsw = (ResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();

    	// Same steps as above, without a statement wrapper.
    	brsw.init(rset,  theConnWrapper);
    } catch (Exception ex) {
      if (ex instanceof SQLException) {
        throw (SQLException) ex;
      }
      throw new SQLException("Cannot create " + resultSetWrapperClassName, ex);
    }

    return brsw;
  }

  @Override
  public StatementWrapper createStatement(
    BaseConnectionWrapper connWrap,
    Statement theStatement) {
	  StatementWrapper bsw = null;
    try {
    	// Same loading rules as createDatabaseMetaData; a failure is thrown as an unchecked exception.
    	bsw = (StatementWrapper)Class.forName(statementWrapperClassName).newInstance();

    	// The statement wrapper class is loaded and initialised the same way, with the connection
    	// wrapper and the delegate statement.
    	bsw.init(connWrap, theStatement);
    } catch (Exception ex) {
      throw new IllegalStateException("Cannot create " + statementWrapperClassName, ex);
    }

    return bsw;
  }
}
