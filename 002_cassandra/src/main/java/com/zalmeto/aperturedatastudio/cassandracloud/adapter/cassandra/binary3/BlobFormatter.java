/*
 * Renders a blob read by the parent codec as 0x followed by two lowercase hex digits per byte, or
 * as null when the read yields no value.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BlobCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.BlobValue;

/**
 * Explicit deserializer for {@link BlobValue} type. 
 */
public class BlobFormatter extends BlobCodec {
  public static BlobFormatter INSTANCE = new BlobFormatter(new BigEndianIntReader());

  ByteReader reader;

  BlobFormatter(ByteReader reader) {
    super(reader);
  }

  /**
   * Each byte fills two chars, high nibble first, so the output is twice the input length. An
   * empty array gives an empty string.
   */
  final private static String toHex(byte[] bytes) {
    char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    char[] hexChars = new char[bytes.length << 1];
    int v;
    for (int j = 0; j < bytes.length; j++) {
      // The 0xFF mask turns a negative byte into 0–255, so both lookups stay inside the 16-entry
      // table. Byte -1 gives ff.
      v = bytes[j] & 0xFF;
      hexChars[j << 1] = hexArray[v >>> 4];
      hexChars[(j << 1) + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    BlobValue v = read(task);
    if (v == null)
      str.append("null");
    else {
      String hexStr = toHex(v.getBytes());
      str.append("0x").append(hexStr);
    }
  }

}
