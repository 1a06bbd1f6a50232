/*
 * Handles Short values as type code 5 followed by a second big-endian short holding the value,
 * with a lone 0 code for null, and compares them numerically.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class ShortValueHandler extends ValueHandler {

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      Short val = (Short) o;
      writeShort(os, (short) 5);
      writeShort(os, val.shortValue());
    }
  }

  @Override
  public Object read(BufferedInputStream is) throws IOException {
    short code = readShort(is);
    if (0 == code) {
      return null;
    }
    if (5 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    // The payload is read with the same readShort used for the code, but a 0 here is data and is
    // returned boxed, not as null.
    return readShort(is);
  }

  @Override
  public int compare(Object v1, Object v2) {
    Short b1 = (Short) v1;
    Short b2 = (Short) v2;
    return b1.compareTo(b2);
  }
}
