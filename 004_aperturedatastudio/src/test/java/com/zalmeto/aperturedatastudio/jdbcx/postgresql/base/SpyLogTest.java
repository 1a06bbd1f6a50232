package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbcspy.postgresql.SpyLoggerForDataSource;
import com.zalmeto.aperturedatastudio.jdbcspy.postgresql.SpyXAResource;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.PostgreSQLDataSource;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

class SpyLogTest {

  /** An XA resource whose prepare answers read-only and whose commit fails. */
  static class FakeResource implements XAResource {
    public void commit(Xid xid, boolean onePhase) throws XAException {
      throw new XAException(XAException.XAER_NOTA);
    }
    public void end(Xid xid, int flags) {
    }
    public void forget(Xid xid) {
    }
    public int getTransactionTimeout() {
      return 0;
    }
    public boolean isSameRM(XAResource xares) {
      return xares == this;
    }
    public int prepare(Xid xid) {
      return XA_RDONLY;
    }
    public Xid[] recover(int flag) {
      return new Xid[0];
    }
    public void rollback(Xid xid) {
    }
    public boolean setTransactionTimeout(int seconds) {
      return true;
    }
    public void start(Xid xid, int flags) {
    }
  }

  @Test
  void xaCallsAreLoggedToTheDataSourceWriter() throws Exception {
    PostgreSQLDataSource ds = new PostgreSQLDataSource();
    StringWriter log = new StringWriter();
    ds.setLogWriter(new PrintWriter(log, true));
    Object logger = BaseLog.GetSpyLoggerForDataSource(ds, "(log=System.out)");
    XAResource spy = new SpyXAResource(new FakeResource(), (SpyLoggerForDataSource) logger);
    Xid xid = new Xid() {
      public int getFormatId() {
        return 1;
      }
      public byte[] getGlobalTransactionId() {
        return new byte[] {1, 2};
      }
      public byte[] getBranchQualifier() {
        return new byte[] {3};
      }
    };
    spy.start(xid, XAResource.TMJOIN | XAResource.TMRESUME);
    assertEquals(XAResource.XA_RDONLY, spy.prepare(xid));
    XAException failed = assertThrows(XAException.class, () -> spy.commit(xid, true));
    assertEquals(XAException.XAER_NOTA, failed.errorCode);
    String text = log.toString();
    assertTrue(text.contains("xid = Xid[formatId=1, gtrid=0102, bqual=03]"), text);
    assertTrue(text.contains("flags = TMJOIN|TMRESUME"), text);
    assertTrue(text.contains("OK (XA_RDONLY)"), text);
  }
}
