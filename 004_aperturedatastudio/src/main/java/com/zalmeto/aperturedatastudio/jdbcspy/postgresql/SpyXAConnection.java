/*
 * Wraps a real XAConnection so that each getXAResource call is logged and its result comes back
 * wrapped in a SpyXAResource that shares the same logger. The no-argument constructor leaves the
 * object empty until initialize is called, while the other constructor calls it at once.
 * Pooled-connection behaviour comes from SpyPooledConnection, which initialize points at the same
 * real connection.
 */
package com.zalmeto.aperturedatastudio.jdbcspy.postgresql;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class SpyXAConnection extends SpyPooledConnection implements XAConnection
{
  public SpyXAConnection()
  {}

  public SpyXAConnection(XAConnection realXAConnection, SpyLoggerForDataSource spyLogger)
  {
    initialize(realXAConnection, spyLogger);
  }

  public void initialize(XAConnection realXAConnection, SpyLoggerForDataSource spyLogger)
  {
    this.realXAConnection = realXAConnection;
    realPooledConnection = realXAConnection;
    this.spyLogger = spyLogger;
    hash = new Hashtable<Object, SpyStatement>();
    // The counter is bumped under the class-level lock so concurrent connections get distinct ids;
    // the first connection gets 1.
    synchronized (SpyXAConnection.class) { id = ++Id; }
  }

  @Override
  public XAResource getXAResource() throws SQLException
  {
    spyLogger.println("\n" + this + ".getXAResource()");
    XAResource realXAResource;

    try
    {
      realXAResource = realXAConnection.getXAResource();
    }
    catch (Throwable tr)
    {
      throw spyLogger.sqlException(tr);
    }
    XAResource newXAResource = new SpyXAResource(realXAResource, spyLogger);
    spyLogger.println("OK (" + newXAResource + ")");
    return newXAResource;
  }

  @Override
  public final String toString()
  {
    return "XAConnection[" + id + "]";
  }

  private static String footprint = "$Revision$";

  private XAConnection realXAConnection;

  private int id;

  //
  // 'Statics'

  private static int Id = 0;
}
