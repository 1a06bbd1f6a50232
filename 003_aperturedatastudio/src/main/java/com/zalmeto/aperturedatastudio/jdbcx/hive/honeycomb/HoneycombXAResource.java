/*
 * Satisfies the base XA resource contract for Honeycomb connections without doing any
 * distributed-transaction work. Every lifecycle and transaction call returns at once, and the
 * value-returning ones give fixed answers.
 */
package com.zalmeto.aperturedatastudio.jdbcx.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbcx.hive.base.BaseXAResource;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Honeycomb XA Resource is not supported
 */
public class HoneycombXAResource extends BaseXAResource {
    private static String footprint = "$Revision$";

    public HoneycombXAResource(BaseConnection connection) {
        // Stores the connection in the field inherited from BaseXAResource, and no method in this
        // class reads it.
        this.connection = connection;
    }

    @Override
    protected void commit(Xid xid, boolean onePhase) throws XAException {

    }

    @Override
    protected void end(Xid xid, int flags) throws XAException {

    }

    @Override
    protected void forget(Xid xid) throws XAException {

    }

    @Override
    protected int getTransactionTimeout() throws XAException {
        return 0;
    }

    @Override
    protected int prepare(Xid xid) throws XAException {
        // 0 matches XAResource.XA_OK, so the branch is reported as prepared although nothing was
        // done.
        return 0;
    }

    @Override
    protected Xid[] recover(int flags) throws XAException {
        // Returns null rather than an empty array, so callers must handle null.
        return null;
    }

    @Override
    protected void rollback(Xid xid) throws XAException {

    }

    @Override
    protected boolean setTransactionTimeout(int seconds) throws XAException {
        // false reports that the timeout was not applied, and getTransactionTimeout reports 0 to
        // match.
        return false;
    }

    @Override
    protected void start(Xid xid, int flags) throws XAException {

    }

    @Override
    protected String getRmIdentification() throws XAException {
        return null;
    }

    @Override
    protected void open(int rmResourceIdentifier) throws SQLException {
        // The resource manager identifier is ignored and the no-argument open, which does nothing,
        // is used instead.
        open();
    }

    @Override
    protected void open() throws SQLException {

    }

    @Override
    protected void close() throws SQLException {

    }

    @Override
    protected void reset() throws SQLException {

    }

    @Override
    protected boolean recoverReturnsAllXidsAtOnce() {
        // Declares that recover yields every transaction id in a single call.
        return true;
    }
}
