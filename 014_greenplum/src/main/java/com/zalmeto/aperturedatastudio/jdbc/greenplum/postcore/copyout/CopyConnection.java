/*
 * Opens a dedicated socket for COPY traffic using the host and port held in the core connection's
 * properties. It sizes batches from that socket's receive buffer and holds the batch and copy
 * state that work over it. The constructor and reconnect follow the same path: read serverName and
 * portNumber, set the two socket buffer-size properties to 0, open or reopen the socket, then
 * build fresh BatchState and CopyState objects bound to this instance. Callers set transaction
 * error behaviour and server info separately, and close releases the socket.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.CoreConnection;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.ServerInfo;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.SocketUtil;

import java.net.Socket;
import java.sql.SQLException;

public class CopyConnection {

  public Socket socket;

  /**
   * Size in KB of the writers' buffers. DirectCopyWriter passes it to its ByteStore, and
   * ParallelCopyWriter allocates arrays of 1024 * 16 = 16384 bytes with the default value.
   */
  protected int bufferSizeKb = 16;

  BaseExceptions exceptions;

  ResponseReader responseReader;

  /** Used for estimating the batch size from the receive buffer */
  private static final int BYTES_PER_ROW = 21;
  public static final int DEFAULT_BATCH_SIZE = 250;

  //Instances and attributes
  CopyState copyState;
  BatchState batchState;
  CoreConnection connection;
  ServerInfo serverInfo;
  public boolean copyInProgress = false;
  public int serverSetting;

  public static final int TXN_ERROR_NONE = 0;
  public static final int TXN_ERROR_DEFAULT = 1;
  public static final int TXN_ERROR_SAVEPOINT = 2;

  public int transactionErrorBehavior;

  public int batchSize;
  private boolean usingDefaultBatchSize = true;

  //Constructor
  public CopyConnection(CoreConnection connection) throws SQLException {
    this.connection = connection;
    this.exceptions = this.connection.exceptions;

    BaseConnectionProperties cp = this.connection.connectionProperties;

    String host = cp.get("serverName");
    String portStr = cp.get("portNumber");

    int port = 0;
    try {
      // A missing or unparsable port leaves port at 0, which is passed on as is.
      port = Integer.parseInt(portStr);
    } catch(Exception e){
    }

    try {
      cp.setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(0));
      cp.setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(0));

      socket = SocketUtil.createSocket(host, port, cp);

      //Now we need to set up the batch size
      try {
        // Rows per batch are estimated from the receive buffer, so a 65536-byte buffer gives 65536
        // / 21 = 3120 rows, and the flag still reports a default size.
        batchSize =  socket.getReceiveBufferSize() / BYTES_PER_ROW;
        String batchSizeStr = cp.get("maxRowsInSingleExecuteBatch");
        if (null != batchSizeStr) {
          try {
            int batch = Integer.parseInt(batchSizeStr);

            // Only a positive setting replaces the estimate; zero or a negative value keeps it and
            // leaves usingDefaultBatchSize true.
            if (batch > 0) {
              batchSize = batch;
              usingDefaultBatchSize = false;
            }
          } catch (Exception e) {
            //An unparsable value keeps the batch size estimated from the receive buffer.
            usingDefaultBatchSize = true;
          }
        }
      } catch (Exception e) {
        // Reached when reading the receive buffer size fails, so the fixed 250 is used instead.
        batchSize = DEFAULT_BATCH_SIZE;
      }

    } catch (DriverException e) {
      // Socket creation failures surface as an SQLException with SQLState 08001.
      throw this.exceptions.wrap(e, "08001");
    }

    //Create new batch state and copy state (based on the connection)
    this.batchState = new BatchState(this);
    // These are built only after the socket and batch size are set, and both receive this
    // instance.
    this.copyState = new CopyState(this);
  }

  //Reopens the socket and recreates the batch and copy state.
  public void reconnect() throws SQLException {

    BaseConnectionProperties cp = connection.connectionProperties;

    String host = cp.get("serverName");
    String portStr = cp.get("portNumber");

    int port = 0;
    try {
      port = Integer.parseInt(portStr);
    } catch(Exception e){
    }

    cp.setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(0));
    cp.setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(0));

    try {
      // The current socket is passed in. batchSize is not recomputed, so the value from the
      // constructor stays.
      socket = SocketUtil.reopenSocket(host, port, this.socket, false, null, cp);
    } catch (DriverException e) {
      throw exceptions.wrap(e, "08001");
    }

    //Create new batch state and copy state (based on the connection)
    this.batchState = new BatchState(this);
    // Fresh state objects replace the old ones, so the reopened socket starts with new batch and
    // copy state.
    this.copyState = new CopyState(this);
  }

  public void setTransactionErrorBehavior(String transactionErrorBehavior) {

    // Matching ignores case, and any value other than none or RollbackSavePoint selects
    // TXN_ERROR_DEFAULT.
    if (transactionErrorBehavior.equalsIgnoreCase("none")) {
      this.transactionErrorBehavior = TXN_ERROR_NONE;
    } else if (transactionErrorBehavior.equalsIgnoreCase("RollbackSavePoint")) {
      this.transactionErrorBehavior = TXN_ERROR_SAVEPOINT;
    } else {
      this.transactionErrorBehavior = TXN_ERROR_DEFAULT;
    }
  }

  public ServerInfo getServerInfo() {
    return this.serverInfo;
  }

  public void setServerInfo(ServerInfo serverInfo) {
    this.serverInfo = serverInfo;
    // serverSetting is copied once here and is not refreshed if the ServerInfo object changes
    // later.
    this.serverSetting = this.serverInfo.getServerSetting();
  };

  protected CopyState getCopyState() {
    return copyState;
  }

  public void close() {
    // Any exception from closing is swallowed, so close never throws.
    try{ this.socket.close(); } catch(Exception e) { }
  }

  public boolean isUsingDefaultBatchSize() {
    return usingDefaultBatchSize;
  }
}
