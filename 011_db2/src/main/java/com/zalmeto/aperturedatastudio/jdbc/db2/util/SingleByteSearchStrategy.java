package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * Finds a one-byte pattern.
 */
public class SingleByteSearchStrategy implements UtilSearchStrategy {
  @Override
  public long find(byte[] data, byte[] pattern, int start) {
    for (int pos = Math.max(start, 1); pos < data.length; pos++) {
      if (data[pos] == pattern[0]) {
        return pos;
      }
    }
    return -1;
  }
}
