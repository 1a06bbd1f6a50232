package com.zalmeto.aperturedatastudio.jdbcx.hive.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

/** XA through XaResourceWrapper. */
class XaResourceWrapperTest {

    final List<String> calls = new ArrayList<>();

    class Conn implements BaseXaConnection {
        public void setAutoCommit(boolean on) { calls.add("autoCommit " + on); }
        public void beginLocalTransaction() { calls.add("begin"); }
        public void endLocalTransaction() { calls.add("endLocal"); }
    }

    class Rm extends BaseXAResource {
        final String id;
        boolean failStart;
        Rm(String id, int mode) { this.id = id; requiredLocalAutoCommit = mode; }
        protected void start(Xid xid, int flags) throws XAException {
            calls.add("start");
            if (failStart) throw new XAException(XAException.XAER_RMERR);
        }
        protected void end(Xid xid, int flags) { calls.add("end"); }
        protected int prepare(Xid xid) { calls.add("prepare"); return XAResource.XA_OK; }
        protected void commit(Xid xid, boolean onePhase) { calls.add("commit"); }
        protected void rollback(Xid xid) { calls.add("rollback"); }
        protected void forget(Xid xid) { calls.add("forget"); }
        protected Xid[] recover(int flags) { return new Xid[0]; }
        protected int getTransactionTimeout() { return 0; }
        protected boolean setTransactionTimeout(int seconds) { return false; }
        protected String getRmIdentification() { return id; }
        protected boolean recoverReturnsAllXidsAtOnce() { return true; }
        protected void open() { }
        protected void open(int rm) { }
        protected void close() { }
        protected void reset() { }
    }

    static final Xid XID = new BaseXid(1, new byte[] {1}, new byte[] {2});

    @Test
    void branchSwitchesAutoCommitAndLocalTransaction() throws Exception {
        XaResourceWrapper w = new XaResourceWrapper(new Conn(), new Rm("a", 2));
        w.start(XID, XAResource.TMNOFLAGS);
        w.end(XID, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, w.prepare(XID));
        assertEquals(List.of("begin", "autoCommit true", "start", "end", "autoCommit false", "endLocal",
                "begin", "prepare", "endLocal"), calls);
    }

    @Test
    void failedStartUndoesTheSwitch() {
        Rm rm = new Rm("a", 1);
        rm.failStart = true;
        XaResourceWrapper w = new XaResourceWrapper(new Conn(), rm);
        assertThrows(XAException.class, () -> w.start(XID, XAResource.TMNOFLAGS));
        assertEquals(List.of("begin", "autoCommit true", "start", "autoCommit false", "endLocal"), calls);
    }

    @Test
    void badXidIsRejectedBeforeTheResource() {
        XaResourceWrapper w = new XaResourceWrapper(new Conn(), new Rm("a", 0));
        XAException e = assertThrows(XAException.class,
                () -> w.commit(new BaseXid(1, new byte[65], new byte[] {2}), true));
        assertEquals(XAException.XAER_INVAL, e.errorCode);
        assertTrue(calls.isEmpty());
    }
}
