package com.zalmeto.aperturedatastudio.jdbcspy.sharepoint;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Wraps an XAResource and logs every call made on it.
 */
public class SpyXAResource implements XAResource {
	private static String footprint = "$Revision$";
	
	private XAResource xaResource;
	private SpyLoggerForDataSource spyLogger;
	private int id;

	/**
	 * Ids come from a counter shared by all instances and start at 1 in creation order; toString
	 * uses them to tie log lines to one resource.
	 */
	public SpyXAResource(XAResource xaResource, SpyLoggerForDataSource spyLogger) {
		this.xaResource = xaResource;
		this.spyLogger = spyLogger;
		synchronized (SpyXAResource.class) { this.id = ++Id; }
	}

	/**
	 * Commits the global transaction specified by <code>Xid</code>. 
	 * @param xid The Xid that identifies the global transaction to be committed.
	 * @param onePhase A value indicating whether the resource manager should use a one-phase commit protocol to commit the work done on behalf of the Xid.
	 * @throws XAException If an error occurs.
	 */
	@Override
	public void commit(Xid xid, boolean onePhase) throws XAException {
		// Every method here has the same shape: log the call and its arguments, delegate, then log
		// "OK" only when the delegate returns normally. A failed call leaves no OK line.
		spyLogger.println("\n" + this + ".commit(Xid xid, boolean onePhase)"); 
		spyLogger.println("xid = " + spyLogger.xidToString(xid));
		spyLogger.println("onePhase = " + onePhase);
		try {
			xaResource.commit(xid, onePhase);
		} catch (Throwable t) {
			// Any Throwable from the delegate, errors included, goes to the logger, and what it
			// returns is thrown in its place.
			throw spyLogger.xaException(t);
		}
		spyLogger.println("OK"); 
	}

	/**
	 * Ends the work performed on behalf of a transaction branch.
	 * @param xid The Xid that identifies the transaction branch.
	 * @param flags One of <code>TMSUCCESS</code>, <code>TMFAIL</code> or <code>TMSUSPEND</code>.
	 * @throws XAException If an error occurs.
	 */
	@Override
	public void end(Xid xid, int flags) throws XAException {
		spyLogger.println("\n" + this + ".end(Xid xid, int flags)"); 
		spyLogger.println("xid = " + spyLogger.xidToString(xid));
		spyLogger.println("flags = " + spyLogger.xaFlagsToString(flags));
		try {
			xaResource.end(xid, flags);
		} catch (Throwable t) {
			throw spyLogger.xaException(t);
		}
		spyLogger.println("OK");
	}

	/**
	 * Tells the resource manager to forget a heuristically completed transaction branch.
	 * @param xid The Xid that identifies the transaction branch.
	 * @throws XAException If an error occurs. 
	 */
	@Override
	public void forget(Xid xid) throws XAException {
		spyLogger.println("\n" + this + ".forget(Xid xid)"); 
		spyLogger.println("xid = " + spyLogger.xidToString(xid));
		try {
			xaResource.forget(xid);
		} catch (Throwable t) {
			throw spyLogger.xaException(t);
		}
		spyLogger.println("OK");
	}

	/**
	 * Returns the current transaction timeout value set for this <code>XAResource</code> object.
	 * @return the transaction timeout value in seconds.
	 * @throws XAException If an error occurs.
	 */
	@Override
	public int getTransactionTimeout() throws XAException {
		// Zero stands only until the delegate answers; a failing delegate ends the method with an
		// exception, so zero is never returned for a failed call.
		int transactionTimeout = 0;
		spyLogger.println("\n" + this + ".getTransactionTimeout()"); 
		try {
			transactionTimeout = xaResource.getTransactionTimeout();
		} catch (Throwable t) {
			throw spyLogger.xaException(t);
		}
		spyLogger.println("OK (" + transactionTimeout + ")");
		return transactionTimeout;
	}

	/**
	 * Asks the resource manager to prepare for a transaction commit of the 
	 * transaction specified in <code>Xid</code>.
	 * @param xid The Xid that identifies the transaction branch.
	 * @return A value indicating the resource manager's vote on the outcome of the transaction. The possible values are:
	 * <ul><li><strong>XA_RDONLY</strong> The work done on behalf of the transaction branch did not update any resources.</li>
	 * <li><strong>XA_OK</strong> The resource manager is prepared to commit the transaction branch.</li></ul>
	 * @throws XAException If an error occurs.
	 */
	@Override
	public int prepare(Xid xid) throws XAException {
		int prepare = 0;
		
		spyLogger.println("\n" + this + ".prepare(Xid xid)"); 
		spyLogger.println("xid = " + spyLogger.xidToString(xid));
		try {
			prepare = xaResource.prepare(xid);
		} catch (Throwable t) {
			throw spyLogger.xaException(t);
		}
		// The vote is returned unchanged; only the log line shows it as a name.
		spyLogger.println("OK (" + spyLogger.prepareResultToString(prepare) + ")");
		return prepare;
	}

	/**
	 * Obtains a list of prepared transaction branches from a resource manager.
	 * @param flag One of <code>TMSTARTRSCAN</code>, <code>TMENDRSCAN</code> or <code>TMNOFLAGS</code>.
	 * @throws XAException If an error occurs.
	 * @return A array of <code>Xid</code> objects representing prepared transaction branches
	 */
	@Override
	public Xid[] recover(int flag) throws XAException {
		Xid xids[] = null;
		
		spyLogger.println("\n" + this + ".recover(int flag)"); 
		spyLogger.println("flag = " + spyLogger.xaFlagsToString(flag));
		try {
			xids = xaResource.recover(flag);
		} catch (Throwable t) {
			throw spyLogger.xaException(t);
		}
		// A null array from the delegate is passed back as null, not replaced by an empty array,
		// and gets its own log line.
		if (xids == null) {
			spyLogger.println("OK (null)");
			return null;
		}
		// One log line per Xid, then the count; an empty array logs only "OK (Xid[0])".
		for (int i = 0; i < xids.length; ++i) {
			spyLogger.println("==> " + spyLogger.xidToString(xids[i]));
		}
		spyLogger.println("OK (Xid[" + xids.length + "])");
		return xids;
	}

	/**
	 * Tells the resource manager to roll back work done on behalf of a transaction branch.
	 * @param xid The Xid that identifies the transaction branch.
	 * @throws XAException If an error occurs.
	 */
	@Override
	public void rollback(Xid xid) throws XAException {
		spyLogger.println("\n" + this + ".rollback(Xid xid)"); 
		spyLogger.println("xid = " + spyLogger.xidToString(xid));
		try {
			xaResource.rollback(xid);
		} catch (Throwable t) {
			throw spyLogger.xaException(t);
		}
		spyLogger.println("OK");
	}

	/**
	 * Sets the current transaction timeout value for this <code>XAResource</code> object.
	 * @param seconds The transaction timeout value, in seconds.
	 * @return <code>true</code> if the transaction timeout value is set successfully; otherwise <code>false</code>.
	 * @throws XAException If an error occurs.
	 */
	@Override
	public boolean setTransactionTimeout(int seconds) throws XAException {
		boolean setTransactionTimeout = false;
		spyLogger.println("\n" + this + ".setTransactionTimeout(int seconds)"); 
		spyLogger.println("seconds = " + seconds);
		try {
			setTransactionTimeout = xaResource.setTransactionTimeout(seconds);
		} catch (Throwable t) {
			throw spyLogger.xaException(t);
		}
		spyLogger.println("OK (" + setTransactionTimeout + ")");
		return setTransactionTimeout;
	}

	/**
	 * Tells the resource manager to start or to resume work on behalf of a transaction branch specified in <code>xid</code>.
	 * @param xid A global transaction identifier to be associated with the resource
	 * @param flags One of <code>TMNOFLAGS</code>, <code>TMJOIN</code> or <code>TMRESUME</code>.
	 * @throws XAException If an error occurs.
	 */
	@Override
	public void start(Xid xid, int flags) throws XAException {
		spyLogger.println("\n" + this + ".start(Xid xid, int flags)"); 
		spyLogger.println("xid = " + spyLogger.xidToString(xid));
		spyLogger.println("flags = " + spyLogger.xaFlagsToString(flags));
		try {
			xaResource.start(xid, flags);
		} catch (Throwable t) {
			throw spyLogger.xaException(t);
		}
		spyLogger.println("OK");
	}

	/**
	 * Determines if this <code>XAResource</code> object and the specified <code>XAResource</code> represent the same resource manager.
	 * @param xares An <code>XAResource</code> object to be compared with this one.
	 * @return <code>true</code> if this <code>XAResource and xares</code> represent the same resource manager instance; otherwise, <code>false</code>.
	 * @throws XAException If an error occurs.
	 */
	@Override
	public boolean isSameRM(XAResource xares) throws XAException {
		boolean sameRM = false;
		spyLogger.println("\n" + this + ".isSameRM(XAResource xares)"); 
		// Logs the argument's toString, so a wrapped argument shows as XAResource[n].
		spyLogger.println("xares = " + xares);
		try {
			// Unwrap a XAResource.isSameRM(...) argument.
			if (xares instanceof SpyXAResource) {
				xares = ((SpyXAResource) xares).xaResource;
			}
			sameRM = xaResource.isSameRM(xares);
		} catch (Throwable t) {
			throw spyLogger.xaException(t);
		}
		spyLogger.println("OK (" + sameRM + ")");
		return sameRM;
	}

	@Override
	public final String toString() {
		return "XAResource[" + id + "]";
	}

	/**
	 * Shared by every SpyXAResource; ids keep growing for the life of the class.
	 */
	private static int Id = 0;
}
