package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

/**
 * Turns values between big- and little-endian byte order.
 */
public final class ByteSwapper {

  private ByteSwapper() {
  }

  public static int swapEndian(int value) {
    return Integer.reverseBytes(value);
  }
}
