/*
 * Writes a Byte as type code -6 followed by its single byte, or a 0 code alone for null, reads it
 * back, and compares with signed Byte ordering, so -1 sorts before 1.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class ByteValueHandler extends ValueHandler {

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      Byte val = (Byte) o;
      writeShort(os, (short) -6);
      writeByte(os, val.byteValue());
    }
  }

  @Override
  public Object read(BufferedInputStream is) throws IOException {
    short code = readShort(is);
    if (0 == code) {
      return null;
    }
    // A non-null value must carry code -6; anything else is reported as persistence file
    // corruption.
    if (-6 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    return readByte(is);
  }

  @Override
  public int compare(Object v1, Object v2) {
    Byte b1 = (Byte) v1;
    Byte b2 = (Byte) v2;
    return b1.compareTo(b2);
  }
}
