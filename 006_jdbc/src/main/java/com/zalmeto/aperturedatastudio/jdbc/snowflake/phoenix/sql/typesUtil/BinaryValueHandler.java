/*
 * Serializes ByteArrayValue objects as type code -3, a four-byte length and the raw bytes, or as a
 * bare 0 code for null, and reads that layout back. compare orders arrays byte by byte as unsigned
 * values, then by length.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.typesUtil;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class BinaryValueHandler extends ValueHandler {

  @Override
  public void write(BufferedOutputStream os, Object o) throws IOException {
    if (null == o) {
      writeShort(os, (short) 0);
    } else {
      ByteArrayValue val = (ByteArrayValue) o;
      writeShort(os, (short) -3);
      writeInt(os, val.getBytes().length);
      os.write(val.getBytes());
    }
  }

  @Override
  public Object read(BufferedInputStream is) throws IOException {
    byte[] buffer;
    short code = readShort(is);
    if (0 == code) {
      return null;
    }
    // Any code other than 0 or -3 means the stream is not positioned at a binary value.
    if (-3 != code) {
      throw ErrorFactory.createError(452, "Persistence file corruption");
    }
    int size = readInt(is);
    buffer = new byte[size];
    new DataInputStream(is).readFully(buffer);
    return new ByteArrayValue(buffer, true);
  }

  @Override
  public int compare(Object v1, Object v2) {
    ByteArrayValue value1 = (ByteArrayValue) v1;
    ByteArrayValue value2 = (ByteArrayValue) v2;
    byte[] data1 = value1.getBytes();
    byte[] data2 = value2.getBytes();
    int len = data1.length;
    if (len > data2.length) len = data2.length;
    for (int ii = 0; ii < len; ii++) {
      // Masking with 0xff compares the bytes as unsigned: 0x80 gives 128 against 127 for 0x7F, so
      // 0x80 sorts after 0x7F.
      int delta = (data1[ii] & 0xff) - (data2[ii] & 0xff);
      if (0 != delta) {
        return delta;
      }
    }
    // When one array is a prefix of the other, length decides, so {1} sorts before {1, 0} with
    // result -1.
    return data1.length - data2.length;
  }
}
