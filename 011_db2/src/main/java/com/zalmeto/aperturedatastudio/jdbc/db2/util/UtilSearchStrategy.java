package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * Finds a byte pattern in a buffer indexed by 1-based position (index 0 unused).
 */
public interface UtilSearchStrategy {
  /** The position of the first match at or after start, or -1 when there is none. */
  long find(byte[] data, byte[] pattern, int start) throws DrdaException;
}
