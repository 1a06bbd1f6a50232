package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;

/** A physical connection kept in a pool; it hands out logical handles to it. */
public class BasePooledConnection {
  public BaseConnection connection;

  /** Made by name for the reflective creator; initPooledConnection sets it up. */
  public BasePooledConnection() {
  }

  public BasePooledConnection(BaseConnection connection) {
    initPooledConnection(connection);
  }

  public void initPooledConnection(BaseConnection connection) {
    this.connection = connection;
  }
}
