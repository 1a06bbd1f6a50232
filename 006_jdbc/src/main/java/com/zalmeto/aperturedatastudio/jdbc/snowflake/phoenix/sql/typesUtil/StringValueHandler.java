/*
 * Serializes strings as type code 12, a byte length and the UTF16 bytes, or as a 0 code for null.
 * Reading decodes the bytes back into a String. Comparison goes through the ColumnType given to
 * the constructor when there is one, and uses natural String order otherwise.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

public class StringValueHandler extends ValueHandler {

  public StringValueHandler(ColumnType columnType) {
    super(columnType);
  }

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      String s = (String) o;
      writeShort(os, (short) 12);
      byte[] bytes = s.getBytes("UTF16");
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
    if (12 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    int size = readInt(is);
    // Short payloads reuse the eight-byte scratch buffer; "ab" takes 6 bytes including the
    // two-byte mark, so it fits.
    if (size <= this.buffer.length) {
      buffer = this.buffer;
    } else {
      buffer = new byte[size];
    }
    int off = 0;
    // read may return fewer bytes than asked, so the loop repeats until size bytes have arrived;
    // end of stream (-1) is reported as corruption.
    while (off < size) {
      int n = is.read(buffer, off, size - off);
      if (n < 0) {
        throw ErrorFactory.createError(452, "Persistence file corruption");
      }
      off += n;
    }
    return new String(buffer, 0, size, "UTF16");
  }

  @Override
  public int compare(Object v1, Object v2) {
    if (columnType != null) {
      return columnType.compareValues(null, v1, v2);
    }
    String s1 = (String) v1;
    String s2 = (String) v2;
    return s1.compareTo(s2);
  }
}
