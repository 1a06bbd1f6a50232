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
   * Loaded with Class.forName on every create call. Each class needs a public no-argument
   * constructor and must implement the interface it is cast to.
   */
  static String statementWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseStatementWrapper40WithFinalize";
  static String resultSetWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseResultSetWrapper40WithFinalize";
  static String metaDataWrapperClassName = "com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseDatabaseMetaDataWrapper40WithFinalize";

  @Override
  public MetaDataWrapper createDatabaseMetaData(
    DatabaseMetaData metaData,
    BaseConnectionWrapper connWrap) {
	  // Every exception is swallowed. If loading fails, null is returned. If init throws, the
	  // instance is still returned without its init having completed.
	  MetaDataWrapper bdmd = null;
    try {
    	bdmd = (MetaDataWrapper)Class.forName(metaDataWrapperClassName).newInstance();

    	bdmd.init(metaData, connWrap);
    } catch (Exception ex) {}

    return bdmd;
  }

  @Override
  public ResultSetWrapper createResultSetForStatement(
    StatementWrapper stmtWrap,
    ResultSet rset, BaseConnectionWrapper theConnWrapper) throws SQLException {
	  ResultSetWrapper brsw = null;
    try {
    	// Same loading rules as createDatabaseMetaData; a failure returns null.
    	brsw = (ResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();

    	brsw.init(stmtWrap, rset,  theConnWrapper);
    } catch (Exception ex) {}

    return brsw;
  }

  @Override
  public ResultSetWrapper createResultSet(ResultSet rset, BaseConnectionWrapper theConnWrapper) throws SQLException {
	  ResultSetWrapper brsw = null;
    try {
    	brsw = (ResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();

    	brsw.init(rset,  theConnWrapper);
    } catch (Exception ex) {}

    return brsw;
  }

  @Override
  public StatementWrapper createStatement(
    BaseConnectionWrapper connWrap,
    Statement theStatement) {
	  StatementWrapper bsw = null;
    try {
    	// Same loading rules as createDatabaseMetaData; a failure returns null.
    	bsw = (StatementWrapper)Class.forName(statementWrapperClassName).newInstance();

    	bsw.init(connWrap, theStatement);
    } catch (Exception ex) {}

    return bsw;
  }
}
