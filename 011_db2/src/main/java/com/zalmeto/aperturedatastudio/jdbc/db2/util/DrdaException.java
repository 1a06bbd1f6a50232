package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.IOException;

/**
 * A protocol or data error found while reading or writing DRDA data, by error number with
 * optional detail text or message arguments.
 */
public class DrdaException extends Exception {
  private static final long serialVersionUID = 1L;

  private final int code;
  private final String[] args;

  public DrdaException(int code) {
    this(code, (String[]) null);
  }

  public DrdaException(int code, String detail) {
    this(code, detail == null ? null : new String[]{detail});
  }

  public DrdaException(int code, String[] args) {
    super("Error " + code + (args == null ? "" : ": " + String.join(", ", args)));
    this.code = code;
    this.args = args;
  }

  public int getCode() {
    return code;
  }

  public int getErrorCode() {
    return code;
  }

  /** The message arguments, or null. */
  public String[] getArgs() {
    return args;
  }

  public IOException toIOException() {
    return new IOException(getMessage(), this);
  }
}
