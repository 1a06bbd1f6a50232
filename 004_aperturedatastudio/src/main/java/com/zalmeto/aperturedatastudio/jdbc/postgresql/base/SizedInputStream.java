package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * A stream that knows how many bytes it holds.
 */
public interface SizedInputStream {
  /** The number of bytes, -1 when unknown. */
  long length();
}
