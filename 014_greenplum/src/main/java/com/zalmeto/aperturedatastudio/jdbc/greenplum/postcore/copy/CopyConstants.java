package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copy;

/**
 * Constants of the COPY data encoding.
 */
public final class CopyConstants {
  private CopyConstants() {
  }

  /** Lower-case hex digits, indexed by nibble value. */
  public static final byte[] HEX_DIGITS = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
}
