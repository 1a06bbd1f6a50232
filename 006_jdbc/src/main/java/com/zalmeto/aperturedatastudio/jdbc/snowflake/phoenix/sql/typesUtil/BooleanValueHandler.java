/*
 * Stores a Boolean as type code 16 plus one byte, 1 for true and 0 for false, with a lone 0 code
 * for null. Comparison uses Boolean ordering, where false comes before true.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class BooleanValueHandler extends ValueHandler {

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      boolean val = (Boolean) o;
      writeShort(os, (short) 16);
      writeByte(os, (byte) (val ? 1 : 0));
    }
  }

  @Override
  public Object read(BufferedInputStream is) throws IOException {
    short code = readShort(is);
    if (0 == code) {
      return null;
    }
    if (16 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    byte b = readByte(is);
    // Any nonzero byte reads as TRUE, so only 0 maps back to FALSE.
    return (0 == b) ? Boolean.FALSE : Boolean.TRUE;
  }

  @Override
  public int compare(Object v1, Object v2) {
    Boolean b1 = (Boolean) v1;
    Boolean b2 = (Boolean) v2;
    return b1.compareTo(b2);
  }
}
