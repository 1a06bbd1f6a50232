package com.zalmeto.aperturedatastudio.jdbc.greenplum.base;

/**
 * What every connection has: the factory of its SQLExceptions.
 */
public class BaseConnection {
  public final BaseExceptions exceptions;

  public BaseConnection(BaseExceptions exceptions) {
    this.exceptions = exceptions;
  }
}
