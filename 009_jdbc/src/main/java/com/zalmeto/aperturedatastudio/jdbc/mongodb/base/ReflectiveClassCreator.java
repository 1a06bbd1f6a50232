/*
 * Builds the same driver objects as the direct factory, but loads each class by name from the
 * fixed strings below, creates it through its no-argument constructor, and sets it up with an init
 * call that takes the arguments a constructor would. Every create method follows that load,
 * instantiate and init path. Each returns null when loading, casting or instantiating fails,
 * because those exceptions are caught and discarded. Statements, prepared statements and result
 * sets switch to a ForFailover class name when the connection's failoverMode is not 0. Only static
 * name strings are held, so an instance has no state of its own.
 */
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
 * Creates the driver objects by loading the classes named below by reflection.
 */
public class ReflectiveClassCreator implements BaseClassCreator

{
  private static String footprint = "$Revision$";

  /**
   * These are the class names loaded by Class.forName. Each named class must be a subclass of the
   * type its create method casts to and have an accessible no-argument constructor, or that create
   * method returns null. Renaming a class means updating its string here.
   */
  private static String statementWrapperClassName            = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseStatementWrapper40";
  private static String callableStatementClassName           = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseCallableStatement40";
  private static String callableStatementPoolableClassName   = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseCallableStatementPoolable40";
  private static String callbleStatementClassName            = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseCallbleStatement40";
  private static String connectionClassName                  = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection40";
  private static String databaseMetaDataClassName            = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDatabaseMetaData40";
  private static String parameterMetaDataClassName           = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseParameterMetaData40";
  private static String preparedStatementClassName           = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BasePreparedStatement40";
  private static String xaConnectionClassName                = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseXAConnection40";
  private static String preparedStatementWrapperClassName    = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BasePreparedStatementWrapper40";
  private static String resultSetWrapperClassName            = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseResultSetWrapper40";
  private static String pooledConnectionClassName            = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BasePooledConnection40";
  private static String databaseMetaDataWrapperClassName     = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDatabaseMetaDataWrapper40";
  private static String connectionWrapperClassName           = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseConnectionWrapper40";
  private static String callableStatementWrapperClassName    = "com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseCallableStatementWrapper40";
  private static String statementClassName                   = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseStatement40";
  private static String resultSetMetaDataClassName           = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseResultSetMetaData40";
  private static String resultSetClassName                   = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseResultSet40";
  private static String preparedStatementPoolableClassName   = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BasePreparedStatementPoolable40";
  private static String exceptionsClassName                  = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseExceptions40";

  /**
   * Each of these is used in place of the matching name above only when the connection's
   * failoverMode is not 0.
   */
  private static String statementFailoverClassName         = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseStatement40ForFailover";
  private static String preparedStatementFailoverClassName = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BasePreparedStatement40ForFailover";
  private static String resultSetFailoverClassName         = "com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseResultSet40ForFailover";

  public ReflectiveClassCreator() {
  }

  /**
   * Connection is the only object created here with no init step, so the instance is exactly as
   * its no-argument constructor left it.
   */
  public BaseConnection createConnection()
  {
    BaseConnection bc=null;
    try
    {
      bc = (BaseConnection)Class.forName(connectionClassName).newInstance();
    }
    catch (Exception e)
    { }
    // Callers get null rather than an exception when the class cannot be loaded or created, so
    // they must check the result.
    return bc;
  }

  public BaseXAConnection createXAConnection(ConnectionSource bpc, BaseConnection bc) throws SQLException
  {
    BaseXAConnection bxac = null;
    try
    {
      // Load and cast failures are swallowed here, but init runs outside the try, so any exception
      // from init reaches the caller.
      bxac = (BaseXAConnection)Class.forName(xaConnectionClassName).newInstance();
    }
    catch (Exception e)
    { }
    if (bxac != null)
      bxac.init(bpc, bc);

    return bxac;
  }

  public BaseCallableStatement createCallableStatement(BaseConnection basecompatibleconnection, String s, int i, int j, int k) throws SQLException
  {
    BaseCallableStatement bcs = null;
    try
    {
      bcs = (BaseCallableStatement)Class.forName(callableStatementClassName).newInstance();
    }
    catch (Exception e) { }

    // init receives the connection, the SQL text and the three ints unchanged, in the order the
    // direct constructor takes them.
    if (bcs != null)
      bcs.init(basecompatibleconnection, s, i, j, k);
    return bcs;
  }

  public BaseCallableStatementPoolable createCallableStatementPoolable(BaseCallableStatement bcs, StatementPool pb)
  {
    BaseCallableStatementPoolable bcsp = null;
    try
    {
      bcsp = (BaseCallableStatementPoolable)Class.forName(callableStatementPoolableClassName).newInstance();
    }
    catch (Exception e)
    { }

    if (bcsp != null)
      bcsp.init(bcs, pb);
    return bcsp;
  }

  public BaseCallbleStatement createCallbleStatement(Connection bc)
  {
    BaseCallbleStatement bcsb = null;
    try
    {
      bcsb = (BaseCallbleStatement)Class.forName(callbleStatementClassName).newInstance();
      // init runs inside the try. If it throws, the exception is discarded and the instance,
      // already assigned, is returned without its setup completed.
      bcsb.init(bc);
    }
    catch (Exception e)
    { }
    return bcsb;
  }

  public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection basecompatibleconnection, DatabaseMetaDataImpl bcms)
  {
    BaseDatabaseMetaData bdbmd = null;
    try
    {
      // There is no throws clause, so only unchecked exceptions from init, which runs outside the
      // try, can leave this method.
      bdbmd = (BaseDatabaseMetaData)Class.forName(databaseMetaDataClassName).newInstance();
    }
    catch (Exception e)
    { }

    if (bdbmd != null)
      bdbmd.init(basecompatibleconnection, bcms);
    return bdbmd;
  }

  public BaseParameterMetaData createParameterMetaData(ParameterBinding pb)
  {
    BaseParameterMetaData fpmd = null;
    try
    {
      fpmd = (BaseParameterMetaData)Class.forName(parameterMetaDataClassName).newInstance();
      // As in createCallbleStatement, an exception from init is dropped and fpmd is still
      // returned.
      fpmd.init(pb);
    }
    catch (Exception e)
    { }
    return fpmd;
  }


  public BasePreparedStatement createPreparedStatement(BaseConnection basecompatibleconnection, String s, int i, int j, int k, boolean flag, RowDescription fields, String[] acolname) throws SQLException
  {
    BasePreparedStatement bps = null;
    try
    {
      // The failoverMode read is inside the try. A null connection throws NullPointerException,
      // which is caught, so bps stays null, init is skipped and null is returned. For example,
      // mode 0 loads BasePreparedStatement40, while mode 2 loads
      // BasePreparedStatement40ForFailover.
      if (basecompatibleconnection.failoverMode == 0)
        bps = (BasePreparedStatement)Class.forName(preparedStatementClassName).newInstance();
      else
        bps = (BasePreparedStatement)Class.forName(preparedStatementFailoverClassName).newInstance();
    }
    catch (Exception e)
    { }
    if (bps != null)
      bps.init(basecompatibleconnection, s, i, j, k, flag, fields, acolname);
    return bps;
  }


  public BasePreparedStatementPoolable createPreparedStatementPoolable(BasePreparedStatement bps, StatementPool pb)
  {
    BasePreparedStatementPoolable fpsp = null;
    try
    {
      fpsp = (BasePreparedStatementPoolable)Class.forName(preparedStatementPoolableClassName).newInstance();
      // Unlike createCallableStatementPoolable, init here sits inside the try, so a failing init
      // leaves a returned instance that was not set up.
      fpsp.init(bps, pb);
    }
    catch (Exception e)
    { }
    return fpsp;
  }

  public BaseResultSet createResultSet(BaseStatement bs, RowDescription fields, ResultSetReturn fdv) throws SQLException
  {
    BaseResultSet brs=null;
    try {
      // The mode comes from the statement's connection, the same field the statement factory
      // checks, so a statement built for failover gets a failover result set while the mode is
      // unchanged. A null statement or connection is caught and yields null.
      if (bs.connection.failoverMode == 0)
        brs = (BaseResultSet)Class.forName(resultSetClassName).newInstance();
      else
        brs = (BaseResultSet)Class.forName(resultSetFailoverClassName).newInstance();
    } catch (Exception e)
    { }
    if (brs != null)
      brs.init(bs, fields, fdv);
    return brs;
  }

  public BaseResultSetMetaData createResultSetMetaData(Object obj,BaseExceptions be)
  {
    BaseResultSetMetaData brsmd=null;
    try {
      brsmd = (BaseResultSetMetaData)Class.forName(resultSetMetaDataClassName).newInstance();
      // init is inside the try, so an exception from it is dropped and brsmd is still returned.
      brsmd.init(obj,be);
    } catch (Exception e)
    { }
    return brsmd;
  }


  public BaseStatement createStatement(BaseConnection basecompatibleconnection, int i, int j, int k) throws SQLException
  {
    BaseStatement bs = null;

    try
    {
      if (basecompatibleconnection.failoverMode == 0)
        bs = (BaseStatement)Class.forName(statementClassName).newInstance();
      else
        bs = (BaseStatement)Class.forName(statementFailoverClassName).newInstance();
    }
    catch (Exception e) { }

    // init takes a fifth argument, false, which the direct constructor path in DefaultClassCreator
    // does not pass.
    if (bs != null)
      bs.init(basecompatibleconnection, i, j, k, false);
    return bs;
  }

  public BaseCallableStatementWrapper createCallableStatementWrapper(BaseConnectionWrapper bcw, CallableStatement cs)
  {
    BaseCallableStatementWrapper bcsw = null;
    try
    {
      bcsw = (BaseCallableStatementWrapper)Class.forName(callableStatementWrapperClassName).newInstance();
      bcsw.init(bcw, cs);
    }
    catch (Exception e)
    { }
    return bcsw;
  }

  public BaseConnectionWrapper createConnectionWrapper(BasePooledConnection bpc, BaseExceptions be)
  {
    BaseConnectionWrapper bcw = null;
    try
    {
      bcw = (BaseConnectionWrapper)Class.forName(connectionWrapperClassName).newInstance();
      bcw.init(bpc, be);
    }
    catch (Exception e)
    { }
    return bcw;
  }


  public BaseDatabaseMetaDataWrapper createDatabaseMetaDataWrapper(DatabaseMetaData dbmd, BaseConnectionWrapper bcw)
  {
    BaseDatabaseMetaDataWrapper bdbmdw = null;
    try
    {
      bdbmdw = (BaseDatabaseMetaDataWrapper)Class.forName(databaseMetaDataWrapperClassName).newInstance();
      bdbmdw.init(dbmd, bcw);
    }
    catch (Exception e)
    { }
    return bdbmdw;
  }


  public BasePooledConnection createPooledConnection(BaseConnection bc)
  {
    BasePooledConnection  bpc = null;
    try
    {
      bpc = (BasePooledConnection)Class.forName(pooledConnectionClassName).newInstance();
      bpc.init(bc);
    }
    catch (Exception e) {  }
    return bpc;
  }

  public BasePreparedStatementWrapper createPreparedStatementWrapper(BaseConnectionWrapper bcw, PreparedStatement ps)
  {
    BasePreparedStatementWrapper bpsw = null;
    try
    {
      bpsw = (BasePreparedStatementWrapper)Class.forName(preparedStatementWrapperClassName).newInstance();
      bpsw.init(bcw, ps);
    }
    catch (Exception e)
    { }
    return bpsw;
  }

  public BaseResultSetWrapper createStatementResultSetWrapper(BaseStatementWrapper bsw, ResultSet rs, BaseConnectionWrapper bcw) throws SQLException
  {
    BaseResultSetWrapper bpsw = null;
    try
    {
      // Uses initForStatement so the wrapper is tied to the statement wrapper as well as the
      // connection wrapper. An exception from it reaches the caller.
      bpsw = (BaseResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();
    }
    catch (Exception e)
    { }
    // bpsw is null only when loading or instantiating failed, and then initForStatement is skipped
    // and null is returned.
    if (bpsw != null)
      bpsw.initForStatement(bsw, rs, bcw);
    return bpsw;
  }
  public BaseResultSetWrapper createResultSetWrapper(ResultSet rs, BaseConnectionWrapper bcw) throws SQLException
  {
    BaseResultSetWrapper bpsw = null;
    try
    {
      bpsw = (BaseResultSetWrapper)Class.forName(resultSetWrapperClassName).newInstance();
    }
    catch (Exception e)
    { }
    // Uses the same wrapper class as createStatementResultSetWrapper, but init here takes no
    // statement wrapper.
    if (bpsw != null)
      bpsw.init(rs, bcw);
    return bpsw;
  }


  public BaseStatementWrapper createStatementWrapper(BaseConnectionWrapper bcw, Statement st)
  {
    BaseStatementWrapper bsw = null;
    try
    {
      bsw = (BaseStatementWrapper)Class.forName(statementWrapperClassName).newInstance();
      bsw.init(bcw, st);
    }
    catch (Exception e)
    { }
    return bsw;
  }


  public BaseExceptions createExceptions(String s) throws SQLException
  {
    BaseExceptions be = null;
    try
    {
      be = (BaseExceptions)Class.forName(exceptionsClassName).newInstance();
    }
    catch (Exception e)
    { }
    // init runs outside the try, so an SQLException from it reaches the caller, unlike
    // createExceptionsFromMessages, where init failures are discarded.
    if (be != null)
      be.init(s);
    return be;
  }

  public BaseExceptions createExceptionsFromMessages(BaseMessages be, boolean flag)
  {
    BaseExceptions ex = null;
    try
    {
      ex = (BaseExceptions)Class.forName(exceptionsClassName).newInstance();
      // Both the load and initFromMessages sit inside the try, so this method throws no checked
      // exception. It returns null if creation failed, and the instance without completed setup if
      // initFromMessages failed.
      ex.initFromMessages(be, flag);
    }
    catch (Exception e)
    { }
    return ex;
  }
}
