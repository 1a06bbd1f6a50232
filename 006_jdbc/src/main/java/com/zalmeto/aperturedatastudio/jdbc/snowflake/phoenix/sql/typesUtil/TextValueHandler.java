/*
 * Writes a Long as type code -5 and eight big-endian bytes, or a 0 code for null, reads it back
 * through readLong, and compares with Long.compareTo.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class TextValueHandler extends ValueHandler {

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      Long val = (Long) o;
      writeShort(os, (short) -5);
      writeLong(os, val.longValue());
    }
  }

  @Override
  public Object read(BufferedInputStream is) throws IOException {
    short code = readShort(is);
    if (0 == code) {
      return null;
    }
    // A code other than 0 or -5 means the bytes belong to another type or are damaged, so reading
    // stops with error 452.
    if (-5 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    return readLong(is);
  }

  @Override
  public int compare(Object v1, Object v2) {
    Long b1 = (Long) v1;
    Long b2 = (Long) v2;
    return b1.compareTo(b2);
  }
}
