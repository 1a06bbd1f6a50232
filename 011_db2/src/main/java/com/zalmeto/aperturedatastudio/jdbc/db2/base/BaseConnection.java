package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

/**
 * The driver's connection: the product-specific work is done by its clientContext, made by
 * ConnectionFactory from the product name.
 */
public class BaseConnection {

  public ClientContext clientContext;
  public String productId;
  /** Makes this connection's SQLExceptions. */
  public BaseExceptions exceptions;
  /** The product-specific connection to the server. */
  public ImplConnection implConnection;
  /** The connection that holds the server session: this one, unless it is a logical handle. */
  public BaseConnection physicalConnection = this;
  /** 1 when object names are folded by the getCaseConversionFlags rules. */
  public int nameCaseMode;
  /** Lower-case unquoted, lower-case quoted, upper-case unquoted, upper-case quoted names; Db2 upper-cases unquoted names. */
  private final boolean[] caseConversionFlags = {false, false, true, false};

  public boolean[] getCaseConversionFlags() {
    return caseConversionFlags;
  }

  /** Opens the server session through the product's context. */
  public void openConnection() throws SQLException {
    if (clientContext == null)
      throw new SQLException("No connection class for product " + productId, "08001");
    clientContext.open(this);
  }

  /** Whether the error means the connection to the server is lost (SQLSTATE class 08). */
  public boolean isConnectionFailure(SQLException e) {
    String state = e.getSQLState();
    return state != null && state.startsWith("08");
  }

  /** Marks the connection failed after the handler's call lost it. */
  public void markConnectionFailed(ErrorHandler handler) {
    if (clientContext != null)
      clientContext.connectionState = 1;
  }

  public void close() throws SQLException {
    if (clientContext != null) {
      clientContext.close();
      clientContext.connectionState = 1;
    }
  }

  /** Drops the session after a failed or timed-out connect; errors while closing are dropped. */
  public void abortConnection() {
    try {
      close();
    } catch (SQLException e) {
      // the connection is given up either way
    }
  }
}
