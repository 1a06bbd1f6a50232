package com.zalmeto.aperturedatastudio.jdbcx.hive.base;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * The driver side of an XA resource. requiredLocalAutoCommit tells XaResourceWrapper how to
 * switch the connection around a branch: 0 never, above 0 around start/end, 2 also around
 * prepare, commit, rollback, forget and recover.
 */
public abstract class BaseXAResource {

    public int requiredLocalAutoCommit;
    protected com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnection connection;

    protected abstract void start(Xid xid, int flags) throws XAException;
    protected abstract void end(Xid xid, int flags) throws XAException;
    protected abstract int prepare(Xid xid) throws XAException;
    protected abstract void commit(Xid xid, boolean onePhase) throws XAException;
    protected abstract void rollback(Xid xid) throws XAException;
    protected abstract void forget(Xid xid) throws XAException;
    protected abstract Xid[] recover(int flags) throws XAException;
    protected abstract int getTransactionTimeout() throws XAException;
    protected abstract boolean setTransactionTimeout(int seconds) throws XAException;
    protected abstract String getRmIdentification() throws XAException;
    protected abstract boolean recoverReturnsAllXidsAtOnce();
    protected abstract void open() throws SQLException;
    protected abstract void open(int rmResourceIdentifier) throws SQLException;
    protected abstract void close() throws SQLException;
    protected abstract void reset() throws SQLException;

    /** Two resources are the same resource manager when they name the same one. */
    protected boolean isSameRM(BaseXAResource other) throws XAException {
        String mine = getRmIdentification();
        return other != null && mine != null && mine.equals(other.getRmIdentification());
    }
}
