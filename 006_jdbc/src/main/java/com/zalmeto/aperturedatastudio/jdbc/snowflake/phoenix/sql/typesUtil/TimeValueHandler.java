/*
 * Persists SecondsAndNanos values as type code 92 followed by two four-byte ints, seconds then
 * nanos, ten bytes in all, or as a 0 code for null. read rebuilds the pair in the same order, and
 * compare leaves ordering to SecondsAndNanos.compareWith.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class TimeValueHandler extends ValueHandler {

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      SecondsAndNanos val = (SecondsAndNanos) o;
      writeShort(os, (short) 92);
      // Seconds are written as an int, unlike the long used for dates, so a read must take exactly
      // four bytes here.
      writeInt(os, val.getSeconds());
      writeInt(os, val.getNanos());
    }
  }

  @Override
  public Object read(BufferedInputStream is) throws IOException {
    short code = readShort(is);
    if (0 == code) {
      return null;
    }
    if (92 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    int seconds = readInt(is);
    int nanos = readInt(is);
    return new SecondsAndNanos(seconds, nanos);
  }

  @Override
  public int compare(Object v1, Object v2) {
    SecondsAndNanos d1 = (SecondsAndNanos) v1;
    SecondsAndNanos d2 = (SecondsAndNanos) v2;
    return d1.compareWith(d2);
  }
}
