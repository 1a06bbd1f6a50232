package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

import java.sql.Connection;

/**
 * The logical connection handed out by a pooled connection; it holds the physical connection.
 */
public class BaseConnectionWrapper {

  protected final Connection physicalConnection;

  public BaseConnectionWrapper(Connection physicalConnection) {
    this.physicalConnection = physicalConnection;
  }
}
