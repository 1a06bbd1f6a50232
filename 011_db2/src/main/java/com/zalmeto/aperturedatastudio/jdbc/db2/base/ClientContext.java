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

  /** A new, null value of the kind that holds strings. */
  public abstract BaseData newStringData() throws java.sql.SQLException;

  /** A new, null value of the kind that holds ints. */
  public abstract BaseData newIntData() throws java.sql.SQLException;

  /** A new value of the kind (10 string, 4 int...) for the server type code, holding value. */
  public abstract BaseData createData(int kind, int typeCode, Object value) throws java.sql.SQLException;

  /** Whether the server generates the values of the table's column. */
  public abstract boolean isGeneratedColumn(String table, String column) throws java.sql.SQLException;

  /**
   * Runs sql for the statement, with the values (and their java.sql.Types) of its parameters, or
   * none; leaves in the statement the rows of the result (resultCursor, resultColumns) or its
   * updateCount.
   */
  public abstract void execute(StatementImpl statement, String sql, Object[] parameters, int[] parameterTypes)
      throws java.sql.SQLException;

  public abstract void setAutoCommit(boolean autoCommit) throws java.sql.SQLException;

  public abstract void commit() throws java.sql.SQLException;

  public abstract void rollback() throws java.sql.SQLException;

  public abstract java.sql.SQLWarning getWarnings();

  /** How long a read from the server may wait, in milliseconds (0: no limit). */
  public abstract void setNetworkTimeout(int milliseconds) throws java.sql.SQLException;

  /** The server's product (class) name and release, as it gave them at connect. */
  public abstract String getServerProductName();

  public abstract String getServerProductVersion();

  public abstract int getServerMajorVersion();

  public abstract int getServerMinorVersion();

  public abstract void clearWarnings();
}
