package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.logging.LoggingContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The server-specific side of a connection; BaseConnection holds one, loaded by name.
 * connectionState 0 is open, 1 is closed.
 */
public abstract class ImplConnection {

  public int connectionState = 1;

  /** The JDBC connection this session serves. */
  public BaseConnection jdbcConnection;

  private final LoggingContext loggingContext = new LoggingContext(Logger.getLogger(getClass().getName()));

  /** Opens the session with the server; the properties hold at least serverName and portNumber. */
  public abstract void open(Properties props) throws SQLException;

  /** What one execution returned: column names and type OIDs with text rows, or an update count. */
  public static class Result {
    public final List<String> names = new ArrayList<>();
    public final List<Integer> typeOids = new ArrayList<>();
    public final List<String[]> rows = new ArrayList<>();
    public long updateCount = -1;
  }

  /** A statement engine of this session. */
  public abstract BaseStatement createStatement() throws SQLException;

  /** True while a transaction block is open on the server. */
  public abstract boolean inTransaction();

  /**
   * The catalog query that answers a DatabaseMetaData listing method, with $1, $2... for its
   * arguments in order (null matches everything); null when the server has none.
   */
  public abstract String getMetaDataQuery(String method);

  /** A clob of the server's that holds text, a value read or one to send. */
  public abstract NativeClob newClob(String text);

  /** True when tables may be named with their catalog (database) in SQL. */
  public abstract boolean supportsCatalogsInDataManipulation();

  /** Releases the session with the server. */
  public abstract void close() throws SQLException;

  public void setConnectionState(int state) {
    connectionState = state;
  }

  public LoggingContext getLoggingContext() {
    return loggingContext;
  }

  /** True when LOB readers should be buffered; the driver reads LOBs in round trips. */
  public boolean isBufferingEnabled() {
    return true;
  }
}
