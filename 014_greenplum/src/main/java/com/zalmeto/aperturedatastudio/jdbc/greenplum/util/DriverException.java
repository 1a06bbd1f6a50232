package com.zalmeto.aperturedatastudio.jdbc.greenplum.util;

/**
 * A failure inside the driver, with the number of its message; BaseExceptions turns it into an
 * SQLException.
 */
public class DriverException extends Exception {
  private final int messageNumber;

  public DriverException(Exception cause, int messageNumber, String message) {
    super(message, cause);
    this.messageNumber = messageNumber;
  }

  public int getMessageNumber() {
    return messageNumber;
  }
}
