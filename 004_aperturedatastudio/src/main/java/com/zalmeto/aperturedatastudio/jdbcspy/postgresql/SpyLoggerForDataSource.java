package com.zalmeto.aperturedatastudio.jdbcspy.postgresql;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The spy logger of a DataSource: it writes to the DataSource's log writer when one is set, and
 * spells out the XA values of SpyXAResource.
 */
public class SpyLoggerForDataSource extends SpyLogger {

  public void init(DataSource dataSource) throws SQLException {
    PrintWriter writer = dataSource.getLogWriter();
    if (writer != null) {
      out = writer;
    }
  }

  public String xidToString(Xid xid) {
    if (xid == null) {
      return "null";
    }
    return "Xid[formatId=" + xid.getFormatId() + ", gtrid=" + hex(xid.getGlobalTransactionId()) + ", bqual=" + hex(xid.getBranchQualifier()) + ']';
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  /** The names of the XA flags set, joined by '|'; 0 is TMNOFLAGS. */
  public String xaFlagsToString(int flags) {
    if (flags == XAResource.TMNOFLAGS) {
      return "TMNOFLAGS";
    }
    int[] bits = {XAResource.TMENDRSCAN, XAResource.TMFAIL, XAResource.TMJOIN, XAResource.TMONEPHASE, XAResource.TMRESUME, XAResource.TMSTARTRSCAN, XAResource.TMSUCCESS, XAResource.TMSUSPEND};
    String[] names = {"TMENDRSCAN", "TMFAIL", "TMJOIN", "TMONEPHASE", "TMRESUME", "TMSTARTRSCAN", "TMSUCCESS", "TMSUSPEND"};
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bits.length; i++) {
      if ((flags & bits[i]) != 0) {
        sb.append(sb.length() > 0 ? "|" : "").append(names[i]);
      }
    }
    return sb.length() > 0 ? sb.toString() : Integer.toString(flags);
  }

  public String prepareResultToString(int result) {
    return result == XAResource.XA_OK ? "XA_OK" : result == XAResource.XA_RDONLY ? "XA_RDONLY" : Integer.toString(result);
  }

  /** Logs the failure and returns it as an XAException to be thrown. */
  public XAException xaException(Throwable t) {
    println("*** " + t.getClass().getSimpleName() + ": " + t.getMessage());
    if (t instanceof XAException) {
      return (XAException) t;
    }
    XAException e = new XAException(t.getMessage());
    e.errorCode = XAException.XAER_RMERR;
    e.initCause(t);
    return e;
  }
}
