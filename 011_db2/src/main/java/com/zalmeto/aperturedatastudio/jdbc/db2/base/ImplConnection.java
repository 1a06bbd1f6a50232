package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/** The product-specific side of a BaseConnection, which speaks to the server. */
public abstract class ImplConnection extends ClientContext {
  /** Makes this connection's SQLExceptions. */
  public BaseExceptions exceptions;
}
