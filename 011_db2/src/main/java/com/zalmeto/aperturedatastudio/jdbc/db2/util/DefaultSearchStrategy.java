package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * Finds a pattern of any length by comparing it at each position in turn.
 */
public class DefaultSearchStrategy implements UtilSearchStrategy {
  @Override
  public long find(byte[] data, byte[] pattern, int start) {
    outer:
    for (int pos = Math.max(start, 1); pos + pattern.length <= data.length; pos++) {
      for (int i = 0; i < pattern.length; i++) {
        if (data[pos + i] != pattern[i]) {
          continue outer;
        }
      }
      return pos;
    }
    return -1;
  }
}
