package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/** A decimal number held as an unscaled long and a scale: 12345 with scale 2 is 123.45. */
public final class ScaledNumber {

  private final long unscaledValue;
  private final int scale;

  public ScaledNumber(long unscaledValue, int scale) {
    this.unscaledValue = unscaledValue;
    this.scale = scale;
  }

  public long getUnscaledValue() {
    return unscaledValue;
  }

  public int getScale() {
    return scale;
  }

  /** The unscaled value as big-endian two's complement bytes. */
  public byte[] toByteArray() {
    return BigInteger.valueOf(unscaledValue).toByteArray();
  }

  /** The whole part, the fraction cut off. */
  public long longValue() {
    return BigDecimal.valueOf(unscaledValue, scale).longValue();
  }

  public double doubleValue() {
    return BigDecimal.valueOf(unscaledValue, scale).doubleValue();
  }

  @Override
  public String toString() {
    return BigDecimal.valueOf(unscaledValue, scale).toString();
  }
}
