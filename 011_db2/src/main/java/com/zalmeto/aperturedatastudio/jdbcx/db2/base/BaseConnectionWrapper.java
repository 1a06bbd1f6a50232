package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;

/** The logical handle of a pooled connection given to the application. */
public class BaseConnectionWrapper {
  public BasePooledConnection pooledConnection;
  public BaseExceptions exceptions;

  /** Made by name for the reflective creator; initConnectionWrapper sets it up. */
  public BaseConnectionWrapper() {
  }

  public BaseConnectionWrapper(BasePooledConnection pooledConnection, BaseExceptions exceptions) {
    initConnectionWrapper(pooledConnection, exceptions);
  }

  public void initConnectionWrapper(BasePooledConnection pooledConnection, BaseExceptions exceptions) {
    this.pooledConnection = pooledConnection;
    this.exceptions = exceptions;
  }
}
