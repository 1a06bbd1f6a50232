package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * The session a query is parsed for: escapes are rewritten only with a session.
 */
public class SessionContext {

  public final BaseConnection connection;

  public SessionContext(BaseConnection connection) {
    this.connection = connection;
  }
}
