package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;

import java.sql.SQLException;

//---------------------------------------------------------------------------
// *
// * DESCRIPTION: Utility class to run the JDBC driver login/connection
// *              process in a separate thread and fail it when it takes
// *              longer than the specified loginTimeout setting.
// *
//---------------------------------------------------------------------------

final class ConnectTimeoutThread extends Thread {
  /**
   * Each instance opens one connection on its own thread while connectWithTimeout waits on the
   * caller's thread. A Thread can be started only once, so an instance cannot be reused.
   */
  private static String footprint = "$Revision$";
  // Possible values for loginTimeoutMode:
  // MODE_INTERRUPT
  //    When the waiting thread is interrupted before the timeout expires,
  //    wait again for the rest of the timeout.
  public static final int MODE_DEFAULT = 0;
  public static final int MODE_NONE = MODE_DEFAULT; // synonym
  public static final int MODE_INTERRUPT = 1;
  /**
   * MODE_EXTEND has no branch of its own in connectWithTimeout. It waits like MODE_DEFAULT, but an
   * interrupted timeout reports 6049 instead of 6201.
   */
  public static final int MODE_EXTEND = 2;


  //-----------------------------------------------------------------------
  // Fields
  //-----------------------------------------------------------------------

  // The connection to be timed
  private BaseConnection connection;

  // Set to true when the waiting is over -- normal or exceptional.
  private volatile boolean finished;

  // Set to true when the connection call returned successfully.
  private boolean succeeded;

  // Set if an exception is thrown.
  private SQLException error;

  //-----------------------------------------------------------------------
  // Registry of running threads
  //-----------------------------------------------------------------------

  static ParameterList registry = null;
  static Object registryLock = new Object();

  /**
   * The registry is created lazily under registryLock.
   */
  public static void register(ConnectTimeoutThread object) {
    // Synchronize to ensure that access is thread safe.
    synchronized (registryLock) {
      if (registry == null) {
        registry = new ParameterList();
      }
      registry.add(object);
    }
  }

  public static void unregister(ConnectTimeoutThread object) {
    // Synchronize to ensure that access is thread safe.
    synchronized (registryLock) {
      // This relies on register having run first; run only executes after connectWithTimeout has
      // registered the thread.
      registry.remove(object);
    }
  }


  //-----------------------------------------------------------------------
  // Public Methods
  //-----------------------------------------------------------------------

  public void connectWithTimeout(BaseConnection conn, int timeout, int loginTimeoutMode, BaseExceptions exceptionGenerator) throws SQLException {

    // Initialize parameters
    connection = conn;
    finished = false;
    succeeded = false;
    error = null;

    // Register the thread
    register(this);

    // Start the connecting thread
    exceptionGenerator.setLoginTimeoutActive(true);
    start();

    // Wait for the results.
    long startTime = System.currentTimeMillis();
    // The long multiply avoids int overflow for large timeouts. A timeout of 0 makes join wait
    // with no limit.
    long timeoutMillis = timeout * (long) 1000;
    long remainingTime = timeoutMillis;
    int interruptCount = 0;
    while (true) {
      try {
        // Wait for the thread to complete or the timeout to be complete
        join(remainingTime);

        // Set whether the thread ended or the time ran out. run checks it so that a connection
        // opened too late is closed.
        finished = true;
        // Normal or exceptional exit
        break;

      }
      catch (InterruptedException e) {
        // Calculate how much time has elapsed.
        long elapsed = System.currentTimeMillis() - startTime;
        // If the timeout has not yet expired, count the interruption.
        if (elapsed < timeoutMillis) {
          ++interruptCount;
          if (loginTimeoutMode == MODE_INTERRUPT) {
            // If in interrupt mode, wait for the rest of the timeout
            // and try again.
            remainingTime = timeoutMillis - elapsed;
            continue;
          }
        }
        // Time to go home.
        if (interruptCount > 0) {
          // The connecting thread is interrupted only when the wait itself was interrupted.
          interrupt();
        }
        // Mark the waiting as over so that run closes a connection opened afterwards.
        finished = true;
        break;
      }
    }

    // Clear the login timeout state.
    exceptionGenerator.setLoginTimeoutActive(false);

    // A recorded SQLException takes precedence; a timeout is reported only when there was neither
    // success nor error.
    if (error != null) {
      // We need to make the exception object available or we will be masking an
      // error that the user will want to see.
      throw error;
    }
    else if (!succeeded) {
      // Don't try to close the connection if we succeeded or we failed with an exception.
      connection.abortConnection();
      // Throw the time-out exception with SQLSTATE HYT00.
      throw exceptionGenerator.createExceptionWithState(
                                (loginTimeoutMode == MODE_DEFAULT  && interruptCount > 0) ?
                                  6201 : 6049,
        "HYT00");
    }
  }


/*
** Run method for the Connection Timeout Thread.
**
** Actually performs the connection, but runs separately from the
** monitoring code so that the monitoring code can stop waiting if it
** times out.
*/

  @Override
  public void run() {
    try {
      connection.openConnection();
      // Normal exit
      // If the waiting is already over, the connection is no
      // longer wanted, so we must clean up.
      if (finished) {
        // The waiting side has already given up, so this late connection is closed here rather
        // than returned.
        connection.physicalConnection.close();
      }
      else {
        // The waiting thread sees this once join has observed the thread end.
        succeeded = true;
      }
    }
    catch (SQLException e) {
      // Record any exceptions thrown by connect.
      error = e;
    }
    catch (Throwable e) {
      // Not going to let bugs or Errors mess up the client.
      error = new SQLException(String.valueOf(e), e);
    }
    finally {
      // Clean up the thread
      unregister(this);
    }
  }
}
