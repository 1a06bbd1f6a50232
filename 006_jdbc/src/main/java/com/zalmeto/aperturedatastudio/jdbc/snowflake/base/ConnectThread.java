/*
 * Runs BaseConnection.connect on a separate thread so the caller can give up after a timeout.
 * connectWithTimeout starts the thread, joins it for the timeout, then marks the attempt
 * abandoned. Synchronized blocks make abandonment and success exclusive, so a connect that
 * finishes late closes its physical connection instead of keeping it. Running threads are tracked
 * in a static ThreadList.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ThreadList;

import java.sql.SQLException;

final class ConnectThread extends Thread {
	private static String footprint = "$Revision$";

	private BaseConnection connection;
	private volatile boolean abandoned;
	private boolean succeeded;
	private SQLException failure;

	public static final int MODE_NONE = 0;
	/**
	 * Shares the value 0 with MODE_NONE.
	 */
	public static final int MODE_DEFAULT = 0; // Default behavior
	public static final int MODE_WAIT = 1; // Reissue join after interrupt
	public static final int MODE_RETRY = 2;

	static ThreadList activeThreads = null;
	static Object activeLock = new Object();

	public static void register(ConnectThread thread) {
		synchronized (activeLock) {
			if (null == activeThreads)
				activeThreads = new ThreadList();
			activeThreads.add(thread);
		}
	}

	public static void unregister(ConnectThread thread) {
		synchronized (activeLock) {
			activeThreads.remove(thread);
		}
	}

	public void connectWithTimeout(BaseConnection connection, int timeout, int mode, BaseExceptions exceptions)
			throws SQLException {
		this.connection = connection;
		abandoned = false;
		succeeded = false;
		failure = null;
		register(this);
		exceptions.setConnecting(true);
		start();

		long startTime = System.currentTimeMillis();
		long joinTime;
		long limitTime;
		int interrupts = 0;
		// Converts seconds to milliseconds, so a timeout of 30 gives 30000. A timeout of 0 makes
		// join wait until the thread ends.
		joinTime = limitTime = timeout * 1000L;
		while (true) {
			try {
				this.join(joinTime);
				synchronized (this) {
					// This is also set after a normal finish, when run has already recorded
					// success, so it only affects a connect that is still running.
					abandoned = true;
				}
			} catch (InterruptedException e) {
				long now = System.currentTimeMillis();
				long temp = now - startTime;
				if (temp < limitTime) {
					interrupts++;
					if (mode == MODE_WAIT) {
						// keep waiting for the rest of the timeout
						joinTime = limitTime - temp;
						continue;
					}
				}
				synchronized (this) {
					abandoned = true;
				}
				if (interrupts > 0) {
					// Passes the interrupt on to the connecting thread.
					this.interrupt();
				}
			}
			break;
		}
		exceptions.setConnecting(false);

		if (failure != null)
			throw failure;
		if (succeeded == false) {
			connection.cancelConnect();
			// Uses SQL state HYT00 with code 6201 when the default mode was interrupted, and 6049
			// otherwise.
			throw exceptions.createExceptionWithState(
					(mode == MODE_DEFAULT && interrupts > 0) ? 6201
							: 6049,
					"HYT00");
		}
	}

	@Override
	public void run() {
		try {
			connection.connect();
			synchronized (this) {
				if (abandoned) {
					connection.physicalConnection.close();
				} else {
					succeeded = true;
				}
			}
		} catch (SQLException e) {
			failure = e;
		} catch (Throwable e) {
			failure = new SQLException(e);
		} finally {
			// Runs in finally, so the thread leaves the list on success and on failure.
			unregister(this);
		}
	}
}
