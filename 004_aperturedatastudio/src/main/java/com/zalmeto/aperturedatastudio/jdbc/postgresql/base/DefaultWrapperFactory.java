/*
 * Builds the metadata, statement and result set wrappers directly with new, passing each one the
 * connection wrapper it receives. ConnectionFactory installs this factory as its creator unless
 * the system property it reads is FALSE.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseConnectionWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.MetaDataWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.MetaDataWrapperImpl;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.ResultSetWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.ResultSetWrapperImpl;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.StatementWrapper;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.StatementWrapperImpl;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>
 * DefaultWrapperFactory class
 * </p>
 *
 */
public class DefaultWrapperFactory extends BaseWrapperFactory {

  private static String footprint =
    "$Revision$";


  @Override
  public MetaDataWrapper createDatabaseMetaData(
    DatabaseMetaData metaData, BaseConnectionWrapper theConnWrapper) {
    // The metadata wrapper receives the driver metadata together with the connection wrapper.
    return new MetaDataWrapperImpl(
        metaData, theConnWrapper);
  }

 @Override
  public ResultSetWrapper createResultSetForStatement(
    StatementWrapper stmtWrap,
    ResultSet resulSet, BaseConnectionWrapper theConnWrapper) throws SQLException {
    // This form also passes the statement wrapper that produced the result set; createResultSet
    // below leaves it out.
    return new ResultSetWrapperImpl(stmtWrap, resulSet,
    		theConnWrapper);
  }

  @Override
  public ResultSetWrapper createResultSet(
    ResultSet resulSet, BaseConnectionWrapper theConnWrapper) throws SQLException {
    return new ResultSetWrapperImpl(
        resulSet, theConnWrapper);
  }

  @Override
  public StatementWrapper createStatement(
    BaseConnectionWrapper theConnWrapper,
    Statement delegate) {
    // The statement wrapper receives the connection wrapper and the statement it delegates to.
    return new StatementWrapperImpl(
        theConnWrapper, delegate);
  }
}
