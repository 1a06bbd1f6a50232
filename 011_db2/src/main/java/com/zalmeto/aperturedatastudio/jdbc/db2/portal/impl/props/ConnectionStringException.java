package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props;

/**
 * This exception signals an illegal character has been encountered while parsing
 * a connection string.
 */
public class ConnectionStringException extends Exception {
  private static final long SERIAL_VERSION = 8396816192816250167L;
  private static final long serialVersionUID = SERIAL_VERSION;
  /**
   * Index in the input string of the offending character. For input that ends too early it equals
   * the parse window end.
   */
  private final int offset;

  ConnectionStringException(int offset) {
    this.offset = offset;
  }

  /**
   * Returns the zero-based offset of the illegal character
   * in the connection string.
   *
   * @return the zero-based offset of the problem
   */
  public int getOffset() {
    return offset;
  }
}
