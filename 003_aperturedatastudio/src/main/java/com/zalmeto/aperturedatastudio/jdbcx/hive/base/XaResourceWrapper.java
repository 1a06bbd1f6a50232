/*
 * Wraps a BaseXAResource so that each XA call runs while holding the lock on the owning
 * BaseXaConnection. Depending on the delegate's requiredLocalAutoCommit level, calls are also
 * bracketed with the connection's local transaction. At any level above zero, start opens a local
 * transaction and turns auto-commit on, and end turns auto-commit off and closes it. At level 2,
 * prepare, commit, rollback, forget and recover each open and close their own local transaction as
 * well. Every call that takes an Xid checks it first. For delegates that return all Xids at once,
 * recover emulates a multi-call scan.
 */
package com.zalmeto.aperturedatastudio.jdbcx.hive.base;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XaResourceWrapper implements XAResource {

	private static String footprint = "$Revision$";

    /**
     * Resource that does the actual XA work; its requiredLocalAutoCommit field selects which calls
     * get local-transaction bracketing.
     */
    private BaseXAResource delegate;
    /**
     * Connection whose lock serializes every call and whose local transaction and auto-commit
     * state are switched around the XA calls.
     */
    protected BaseXaConnection xaConnection;
    /**
     * Scan state used only when the delegate returns all Xids at once. It is set after a
     * start-and-end call or after the single empty follow-up, so a later TMNOFLAGS or TMENDRSCAN
     * fails with XAER_INVAL until the next TMSTARTRSCAN clears it.
     */
    private boolean recoverScanStarted;

    /**
     * Package-private constructor. The scan flag starts false, so in all-at-once mode a first
     * recover without TMSTARTRSCAN returns an empty array instead of failing.
     */
    XaResourceWrapper(BaseXaConnection c, BaseXAResource delegate) {
        xaConnection = c;
        this.delegate = delegate;
        recoverScanStarted = false;
    }

    /**
     * Validates the Xid, prepares the connection, then hands off to the delegate. If any step
     * fails with an XAException, including a SQLException converted just below, auto-commit is
     * turned back off and the local transaction closed. SQLExceptions during that cleanup are
     * ignored, so the caller sees the original failure.
     */
    @Override
    public void start(Xid xid, int flags) throws XAException {
        synchronized (xaConnection) {
            validateXid(xid);
            try {

                try {
                    // Above level zero the local transaction is opened before auto-commit changes.
                    // End and the failure path reverse this order: they turn auto-commit off
                    // first, then close the local transaction.
                    if (delegate.requiredLocalAutoCommit > 0) {
                        xaConnection.beginLocalTransaction();
                    }
                    xaConnection.setAutoCommit(true);
                }
                catch (SQLException e) {
                    throw new XAException(e.getMessage());
                }
                delegate.start(xid, flags);
            }
            catch (XAException e){
                try {
                    xaConnection.setAutoCommit(false);
                    if (delegate.requiredLocalAutoCommit > 0) {
                        xaConnection.endLocalTransaction();
                    }
                }
                catch (SQLException e2) {
                }
                throw e;
            }
        }

        return;
    }

    /**
     * The delegate ends the branch first; only then is auto-commit turned off and, above level
     * zero, the local transaction from start closed. A SQLException here becomes an XAException
     * carrying its message.
     */
    @Override
    public void end(Xid xid, int flags) throws XAException {
        synchronized (xaConnection) {
            validateXid(xid);

            delegate.end(xid, flags);

            try {
                xaConnection.setAutoCommit(false);
                if (delegate.requiredLocalAutoCommit > 0) {
                    xaConnection.endLocalTransaction();
                }
            }
            catch (SQLException e) {
                throw new XAException(e.getMessage());
            }
        }
        return;
    }

    /**
     * At level 2 the delegate's prepare runs inside its own local transaction, and its return code
     * is passed through unchanged. A SQLException from opening or closing the local transaction
     * becomes an XAException with its message. Only an XAException from the delegate goes through
     * endLocalAfterFailure before being rethrown.
     */
    @Override
    public int prepare(Xid xid) throws XAException {
        synchronized (xaConnection) {
            validateXid(xid);

            try {
                if (delegate.requiredLocalAutoCommit == 2) {
                    xaConnection.beginLocalTransaction();
                }
                int rc = delegate.prepare(xid);
                if (delegate.requiredLocalAutoCommit == 2) {
                    xaConnection.endLocalTransaction();
                }
                return rc;
            }
            catch (SQLException e) {
                throw new XAException(e.getMessage());
            }
            catch (XAException e) {
                endLocalAfterFailure();
                throw e;
            }
        }
    }

    /**
     * Same level-2 bracketing and error handling as prepare, with onePhase passed straight to the
     * delegate.
     */
    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException {
        synchronized (xaConnection) {
            validateXid(xid);

            try {
                if (delegate.requiredLocalAutoCommit == 2) {
                    xaConnection.beginLocalTransaction();
                }
                delegate.commit(xid, onePhase);
                if (delegate.requiredLocalAutoCommit == 2) {
                    xaConnection.endLocalTransaction();
                }
            }
            catch (SQLException e) {
                throw new XAException(e.getMessage());
            }
            catch (XAException e) {
                endLocalAfterFailure();
                throw e;
            }
        }
        return;
    }

    /**
     * Same level-2 bracketing and error handling as prepare.
     */
    @Override
    public void rollback(Xid xid) throws XAException {
        synchronized (xaConnection) {
            validateXid(xid);
            try {
                if (delegate.requiredLocalAutoCommit == 2) {
                    xaConnection.beginLocalTransaction();
                }
                delegate.rollback(xid);
                if (delegate.requiredLocalAutoCommit == 2) {
                    xaConnection.endLocalTransaction();
                }
            }
            catch (SQLException e) {
                throw new XAException(e.getMessage());
            }
            catch (XAException e) {
                endLocalAfterFailure();
                throw e;
            }
        }
        return;
    }

    /**
     * Same level-2 bracketing and error handling as prepare.
     */
    @Override
    public void forget(Xid xid) throws XAException {
        synchronized (xaConnection) {
            validateXid(xid);
            try {
                if (delegate.requiredLocalAutoCommit == 2) {
                    xaConnection.beginLocalTransaction();
                }
                delegate.forget(xid);
                if (delegate.requiredLocalAutoCommit == 2) {
                    xaConnection.endLocalTransaction();
                }
            }
            catch (SQLException e) {
                throw new XAException(e.getMessage());
            }
            catch (XAException e) {
                endLocalAfterFailure();
                throw e;
            }
        }
    }

    /**
     * There is no Xid check because recover takes only a flag. Accepted flags are TMSTARTRSCAN,
     * TMENDRSCAN, TMNOFLAGS and the start-and-end combination; these are distinct bits, so the sum
     * equals their OR. Any other flag ends in XAER_INVAL.
     */
    @Override
    public Xid[] recover(int flag) throws XAException {
        synchronized (xaConnection) {
            try {
                if (delegate.requiredLocalAutoCommit == 2) {
                    xaConnection.beginLocalTransaction();
                }
                if (delegate.recoverReturnsAllXidsAtOnce()) {
                    // all xids come back on the starting scan; later calls of the same scan get an empty list
                    if (flag == TMSTARTRSCAN ||
                        flag == TMSTARTRSCAN + TMENDRSCAN) {
                        // A new scan always resets the state, so a scan abandoned without
                        // TMENDRSCAN does not block the next one.
                        recoverScanStarted = false;
                        Xid[] xids = delegate.recover(flag);
                        // Example: TMSTARTRSCAN alone returns every Xid and leaves the flag false,
                        // so the next TMNOFLAGS or TMENDRSCAN gets one empty array. TMSTARTRSCAN
                        // plus TMENDRSCAN sets the flag true, so a following TMNOFLAGS fails with
                        // XAER_INVAL.
                        if ((flag & TMENDRSCAN) != 0) {
                            recoverScanStarted = true;
                        }
                        if (delegate.requiredLocalAutoCommit == 2) {
                            xaConnection.endLocalTransaction();
                        }
                        return xids;
                    }
                    else if (flag == TMENDRSCAN || flag == TMNOFLAGS) {
                        if (recoverScanStarted) {
                            throw new XAException(XAException.XAER_INVAL);
                        }
                        else {
                            // Returns an empty array because every Xid already went out with the
                            // starting call. Marking the scan closed makes a second follow-up
                            // fail.
                            Xid[] xids = new Xid[0];
                            recoverScanStarted = true;
                            if (delegate.requiredLocalAutoCommit == 2) {
                                xaConnection.endLocalTransaction();
                            }
                            return xids;
                        }
                    }
                }
                else
                {
                    // Delegates that page through their Xids get each accepted flag passed
                    // straight through, and no scan state is kept here.
                    if (flag == TMSTARTRSCAN ||
                        flag == TMSTARTRSCAN + TMENDRSCAN ||
                        flag == TMNOFLAGS ||
                        flag == TMENDRSCAN) {
                        Xid[] xids = delegate.recover(flag);
                        if (delegate.requiredLocalAutoCommit == 2) {
                            xaConnection.endLocalTransaction();
                        }
                        return xids;
                    }
                }
                if (delegate.requiredLocalAutoCommit == 2) {
                    xaConnection.endLocalTransaction();
                }
            }
            catch (SQLException e) {
                throw new XAException(e.getMessage());
            }
            catch (XAException e) {
                endLocalAfterFailure();
                throw e;
            }
            // Reached only when the flag matched none of the accepted values; at level 2 the local
            // transaction has already been closed just above.
            throw new XAException(XAException.XAER_INVAL);
        }
    }

    /**
     * Timeout calls are only serialized on the connection and passed through, with no
     * local-transaction bracketing.
     */
    @Override
    public boolean setTransactionTimeout(int seconds) throws XAException {
        synchronized (xaConnection) {
            return delegate.setTransactionTimeout(seconds);
        }
    }

    @Override
    public int getTransactionTimeout() throws XAException {
        synchronized (xaConnection) {
            return delegate.getTransactionTimeout();
        }
    }

    /**
     * Compares the delegates of two wrappers. Any other XAResource implementation makes the cast
     * fail, and the answer is then false.
     */
    @Override
    public boolean isSameRM(XAResource xaresource) throws XAException {
        synchronized (xaConnection) {
            try {
                return delegate.isSameRM(((XaResourceWrapper)xaresource).delegate);
            }
            catch (ClassCastException e) {
                return false;
            }
        }
    }

    /**
     * Best-effort close of the level-2 local transaction after a delegate XA failure. A
     * SQLException here is dropped, so the caller still gets the original XAException.
     */
    private void endLocalAfterFailure() {
        if (delegate.requiredLocalAutoCommit == 2) {
            try {
                xaConnection.endLocalTransaction();
            }
            catch (SQLException e2) {
            }
        }
    }

    /**
     * Rejects with XAER_INVAL a null Xid, or a global transaction id or branch qualifier that is
     * null, empty or longer than 64 bytes. 64 is the XA maximum for both, as in Xid.MAXGTRIDSIZE
     * and Xid.MAXBQUALSIZE. Example: a 65-byte branch qualifier fails even when the global id is
     * valid.
     */
    private void validateXid(Xid xid) throws XAException {
        if (xid == null) {
            throw new XAException(XAException.XAER_INVAL);
        }
        byte [] b = xid.getGlobalTransactionId();

        if (b == null || b.length == 0 || b.length > 64) {
            throw new XAException(XAException.XAER_INVAL);
        }

        b = xid.getBranchQualifier();

        if (b == null || b.length == 0 || b.length > 64) {
            throw new XAException(XAException.XAER_INVAL);
        }
        return;
    }

}
