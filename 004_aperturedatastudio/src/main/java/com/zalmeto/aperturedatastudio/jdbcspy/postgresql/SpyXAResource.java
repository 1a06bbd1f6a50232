/*
 * Logging proxy for an XAResource. Each method writes a header line with the method name and its
 * arguments, with xids, flags and prepare results rendered by the logger. It then forwards the
 * call to the real resource and writes "OK" with any result. Any Throwable from the real call is
 * passed to the logger's xaException and the returned exception is thrown, so the "OK" line
 * appears only for calls that succeeded. Each instance gets a numbered id that toString shows, and
 * that id prefixes every header line.
 */
package com.zalmeto.aperturedatastudio.jdbcspy.postgresql;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class SpyXAResource implements XAResource
{
  public SpyXAResource(XAResource realXAResource, SpyLoggerForDataSource spyLogger)
  {
    this.realXAResource = realXAResource;
    this.spyLogger = spyLogger;
    // The counter is shared by all instances and bumped under the class lock, so two resources
    // created at once never get the same id.
    synchronized (SpyXAResource.class) { id = ++Id; }
  }

  @Override
  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    spyLogger.println("\n" + this + ".commit(Xid xid, boolean onePhase)");
    spyLogger.println("xid = " + spyLogger.xidToString(xid));
    spyLogger.println("onePhase = " + onePhase);

    try
    {
      realXAResource.commit(xid, onePhase);
    }
    catch (Throwable tr)
    {
      // Because this catches Throwable rather than only XAException, runtime errors from the
      // driver also reach the caller as whatever exception xaException returns.
      throw spyLogger.xaException(tr);
    }
    spyLogger.println("OK");
  }

  @Override
  public void end(Xid xid, int flags) throws XAException
  {
    spyLogger.println("\n" + this + ".end(Xid xid, int flags)");
    spyLogger.println("xid = " + spyLogger.xidToString(xid));
    spyLogger.println("flags = " + spyLogger.xaFlagsToString(flags));

    try
    {
      realXAResource.end(xid, flags);
    }
    catch (Throwable tr)
    {
      throw spyLogger.xaException(tr);
    }
    spyLogger.println("OK");
  }

  @Override
  public void forget(Xid xid) throws XAException
  {
    spyLogger.println("\n" + this + ".forget(Xid xid)");
    spyLogger.println("xid = " + spyLogger.xidToString(xid));

    try
    {
      realXAResource.forget(xid);
    }
    catch (Throwable tr)
    {
      throw spyLogger.xaException(tr);
    }
    spyLogger.println("OK");
  }

  @Override
  public int getTransactionTimeout() throws XAException
  {
    spyLogger.println("\n" + this + ".getTransactionTimeout()");
    int transactionTimeout;

    try
    {
      transactionTimeout = realXAResource.getTransactionTimeout();
    }
    catch (Throwable tr)
    {
      throw spyLogger.xaException(tr);
    }
    spyLogger.println("OK (" + transactionTimeout + ")");
    return transactionTimeout;
  }

  @Override
  public int prepare(Xid xid) throws XAException
  {
    spyLogger.println("\n" + this + ".prepare(Xid xid)");
    spyLogger.println("xid = " + spyLogger.xidToString(xid));
    int prepareValue;

    try
    {
      prepareValue = realXAResource.prepare(xid);
    }
    catch (Throwable tr)
    {
      throw spyLogger.xaException(tr);
    }
    // The raw int is returned unchanged; only the log shows it in readable form.
    spyLogger.println("OK (" + spyLogger.prepareResultToString(prepareValue) + ")");
    return prepareValue;
  }

  @Override
  public Xid[] recover(int flag) throws XAException
  {
    spyLogger.println("\n" + this + ".recover(int flag)");
    spyLogger.println("flag = " + spyLogger.xaFlagsToString(flag));
    Xid[] xids;

    try
    {
      xids = realXAResource.recover(flag);
    }
    catch (Throwable tr)
    {
      throw spyLogger.xaException(tr);
    }
    // A null array from the driver is passed through as is and logged as null rather than as an
    // empty list.
    if (xids == null)
    {
      spyLogger.println("OK (null)");
      return null;
    }
    // Each recovered xid gets its own line, so recovering three xids gives three "==>" lines
    // followed by "OK (Xid[3])".
    for (int i = 0; i < xids.length; i++)
    {
      spyLogger.println("==> " + spyLogger.xidToString(xids[i]));
    }
    spyLogger.println("OK (Xid[" + xids.length + "])");
    return xids;
  }

  @Override
  public void rollback(Xid xid) throws XAException
  {
    spyLogger.println("\n" + this + ".rollback(Xid xid)");
    spyLogger.println("xid = " + spyLogger.xidToString(xid));

    try
    {
      realXAResource.rollback(xid);
    }
    catch (Throwable tr)
    {
      throw spyLogger.xaException(tr);
    }
    spyLogger.println("OK");
  }

  @Override
  public boolean setTransactionTimeout(int seconds) throws XAException
  {
    spyLogger.println("\n" + this + ".setTransactionTimeout(int seconds)");
    spyLogger.println("seconds = " + seconds);
    boolean valueWasSet;

    try
    {
      valueWasSet = realXAResource.setTransactionTimeout(seconds);
    }
    catch (Throwable tr)
    {
      throw spyLogger.xaException(tr);
    }
    spyLogger.println("OK (" + valueWasSet + ")");
    return valueWasSet;
  }

  @Override
  public void start(Xid xid, int flags) throws XAException
  {
    spyLogger.println("\n" + this + ".start(Xid xid, int flags)");
    spyLogger.println("xid = " + spyLogger.xidToString(xid));
    spyLogger.println("flags = " + spyLogger.xaFlagsToString(flags));

    try
    {
      realXAResource.start(xid, flags);
    }
    catch (Throwable tr)
    {
      throw spyLogger.xaException(tr);
    }
    spyLogger.println("OK");
  }

  @Override
  public boolean isSameRM(XAResource xares) throws XAException
  {
    spyLogger.println("\n" + this + ".isSameRM(XAResource xares)");
    spyLogger.println("xares = " + xares);
    boolean isSameRM;

    try
    {
      // When the other resource is also a spy, its wrapped resource is handed over, so the real
      // driver is given one of its own resources rather than this wrapper class.
      if(xares instanceof SpyXAResource)
        xares = ((SpyXAResource) xares).realXAResource;

      isSameRM = realXAResource.isSameRM(xares);
    }
    catch (Throwable tr)
    {
      throw spyLogger.xaException(tr);
    }
    spyLogger.println("OK (" + isSameRM + ")");
    return isSameRM;
  }

  @Override
  public final String toString()
  {
    return "XAResource[" + id + "]";
  }

  private static String footprint = "$Revision$";

  /**
   * Every XA call is forwarded to this resource, which is set once in the constructor.
   */
  private XAResource realXAResource;

  /**
   * Shared with the XAConnection that created this resource; it supplies both the log output and
   * the exception conversion.
   */
  private SpyLoggerForDataSource spyLogger;

  private int id;

  //
  // 'Statics'

  private static int Id = 0;
}
