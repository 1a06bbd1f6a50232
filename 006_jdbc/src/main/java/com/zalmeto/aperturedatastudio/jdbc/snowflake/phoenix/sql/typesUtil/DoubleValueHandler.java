/*
 * Stores a Double as type code 8 plus its 64-bit IEEE pattern, or a 0 code for null, and restores
 * it bit for bit. doubleToLongBits folds every NaN into one canonical pattern, and compareTo
 * places NaN above all values and -0.0 below 0.0.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class DoubleValueHandler extends ValueHandler {

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      long val = Double.doubleToLongBits((Double) o);
      writeShort(os, (short) 8);
      writeLong(os, val);
    }
  }

  @Override
  public Object read(BufferedInputStream is) throws IOException {
    short code = readShort(is);
    if (0 == code) {
      return null;
    }
    if (8 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    // Reverses doubleToLongBits, so 1.0, written as 0x3FF0000000000000, reads back as 1.0.
    return Double.longBitsToDouble(readLong(is));
  }

  @Override
  public int compare(Object v1, Object v2) {
    Double b1 = (Double) v1;
    Double b2 = (Double) v2;
    return b1.compareTo(b2);
  }
}
