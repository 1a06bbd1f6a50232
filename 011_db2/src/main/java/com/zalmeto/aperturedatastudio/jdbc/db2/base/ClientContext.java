package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * The product-specific side of a connection, made by ConnectionFactory from the product name.
 */
public abstract class ClientContext {

  /** 1 once the connection has failed or ended; its LOBs and statements are then unusable. */
  public int connectionState;

  /** Whether LOB streams are read through a buffer. */
  public abstract boolean bufferLobStreams();

  /** Opens the server session of the connection. */
  public abstract void open(BaseConnection connection) throws java.sql.SQLException;

  /** Ends the server session. */
  public abstract void close() throws java.sql.SQLException;

  /** Whether columns of the given type group are kept out of updates. */
  public abstract boolean isExcludedTypeGroup(int typeGroup);
}
