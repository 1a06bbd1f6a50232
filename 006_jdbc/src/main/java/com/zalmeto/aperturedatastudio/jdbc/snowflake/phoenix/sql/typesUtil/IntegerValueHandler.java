/*
 * Writes an Integer as type code 4 and four big-endian bytes, or a 0 code alone for null, reads
 * the same layout back, and compares with Integer.compareTo.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class IntegerValueHandler extends ValueHandler {

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      Integer val = (Integer) o;
      writeShort(os, (short) 4);
      writeInt(os, val.intValue());
    }
  }

  @Override
  public Object read(BufferedInputStream is) throws IOException {
    short code = readShort(is);
    if (0 == code) {
      return null;
    }
    if (4 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    // A stored value of 0 still comes back as a non-null Integer, because null is marked by the
    // code and not by the payload.
    return readInt(is);
  }

  @Override
  public int compare(Object v1, Object v2) {
    Integer b1 = (Integer) v1;
    Integer b2 = (Integer) v2;
    return b1.compareTo(b2);
  }
}
