/*
 * Encodes a BigDecimal as type code 3, its scale, and the length-prefixed UTF16 bytes of its plain
 * string, or as a 0 code for null. compare uses BigDecimal.compareTo, so 1.5 and 1.50 compare
 * equal even though their scales differ.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class DecimalValueHandler extends ValueHandler {

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      BigDecimal decimal = (BigDecimal) o;
      writeShort(os, (short) 3);
      writeInt(os, decimal.scale());
      byte[] bytes = decimal.toPlainString().getBytes("UTF16");
      writeInt(os, bytes.length);
      os.write(bytes);
    }
  }

  @Override
  public Object read(BufferedInputStream is) throws IOException {
    byte[] buffer;
    short code = readShort(is);
    if (0 == code) {
      return null;
    }
    if (3 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    int scale = readInt(is);
    int size = readInt(is);
    // Payloads of up to eight bytes reuse the handler's scratch buffer. Java's UTF16 encoder adds
    // a two-byte byte-order mark, so "1.5" needs 8 bytes and fits, while "12.5" needs 10 and gets
    // a new array.
    if (size <= this.buffer.length) {
      buffer = this.buffer;
    } else {
      buffer = new byte[size];
    }
    new DataInputStream(is).readFully(buffer, 0, size);
    String decimalString = new String(buffer, 0, size, "UTF16");
    return new BigDecimal(decimalString).setScale(scale);
  }

  @Override
  public int compare(Object v1, Object v2) {
    BigDecimal decimal1 = (BigDecimal) v1;
    BigDecimal decimal2 = (BigDecimal) v2;
    return decimal1.compareTo(decimal2);
  }
}
