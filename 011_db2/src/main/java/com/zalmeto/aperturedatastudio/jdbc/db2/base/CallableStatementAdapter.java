package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.Connection;

/** Runs the calls of stored procedures on a connection. */
public class CallableStatementAdapter {
  public Connection connection;

  /** Made by name for the reflective creator; initAdapter sets it up. */
  public CallableStatementAdapter() {
  }

  public CallableStatementAdapter(Connection connection) {
    initAdapter(connection);
  }

  public void initAdapter(Connection connection) {
    this.connection = connection;
  }
}
