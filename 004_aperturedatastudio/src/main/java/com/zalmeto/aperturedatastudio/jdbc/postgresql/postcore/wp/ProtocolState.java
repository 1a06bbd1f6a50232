package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.ExtendedConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The socket of one server session and the protocol settings its query streams share.
 */
public class ProtocolState {

  public final DataInputStream in;
  public final DataOutputStream out;
  private final Socket socket;
  /** True when every message batch is followed by a Sync whose answer is read first. */
  public boolean autoSync;
  /** What a failed batch keeps when auto-commit is off: 0 the rows before it, 1 nothing, 2 up to the savepoint. */
  public int batchErrorMode;
  /** Rows bound before a batch is sent and its answers are read. */
  public int batchFlushSize;
  /** The transaction status of the last ReadyForQuery: 'I' idle, 'T' in a block, 'E' failed. */
  public char transactionStatus = 'I';
  /** True while messages were sent whose ReadyForQuery was not read yet. */
  boolean awaitingReady;
  /** The server's ParameterStatus values, by name. */
  public final Map<String, String> serverParameters = new HashMap<>();
  private final boolean threadedRead;

  /** Opens a socket to the server of the connection. */
  public ProtocolState(ExtendedConnection connection) throws SQLException {
    Socket opened = null;
    try {
      socket = opened = new Socket(connection.host, connection.port);
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    } catch (IOException e) {
      if (opened != null) {
        try {
          opened.close();
        } catch (IOException ignored) {
        }
      }
      throw new SQLException("Cannot connect to " + connection.host + ':' + connection.port + ": " + e.getMessage(), "08001", e);
    }
    try {
      batchErrorMode = Integer.parseInt(connection.properties.getProperty("BatchErrorMode", "0"));
      batchFlushSize = Integer.parseInt(connection.properties.getProperty("BatchFlushSize", "1000"));
    } catch (RuntimeException e) {
      close();
      throw e;
    }
    threadedRead = Boolean.parseBoolean(connection.properties.getProperty("BatchThreadedRead", "false"));
  }

  public boolean isThreadedReadEnabled() {
    return threadedRead;
  }

  public String getEncoding() {
    return serverParameters.getOrDefault("client_encoding", "UTF8");
  }

  public void close() {
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }
}
