/*
 * Persists DateTimeValue objects as type code 93, an eight-byte seconds count and a four-byte
 * nanos field, 14 bytes in all, or as just a 0 code for null. Reading rebuilds the value from
 * those two fields, and ordering is left to DateTimeValue.compareWith.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class DateValueHandler extends ValueHandler {

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      DateTimeValue val = (DateTimeValue) o;
      writeShort(os, (short) 93);
      writeLong(os, val.getSeconds());
      writeInt(os, val.getNanos());
    }
  }

  @Override
  public Object read(BufferedInputStream is) throws IOException {
    short code = readShort(is);
    if (0 == code) {
      return null;
    }
    if (93 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    // Seconds must be read before nanos, in the order that write emits them.
    long seconds = readLong(is);
    int nanos = readInt(is);
    return new DateTimeValue(seconds, nanos);
  }

  @Override
  public int compare(Object v1, Object v2) {
    DateTimeValue d1 = (DateTimeValue) v1;
    DateTimeValue d2 = (DateTimeValue) v2;
    return d1.compareWith(d2);
  }
}
