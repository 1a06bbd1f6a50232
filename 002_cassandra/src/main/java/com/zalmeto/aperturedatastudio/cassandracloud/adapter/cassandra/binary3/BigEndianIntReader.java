/*
 * Decodes four bytes, most significant first, into an int, and available reports that fixed width
 * of 4. Bytes 01 02 03 04 become 0x01020304.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;

public class BigEndianIntReader implements ByteReader {
  @Override
  public int available() {
    return 4;
  }

  @Override
  public int read(final byte[] b, int i) {
    // Masking each byte with 0xFF keeps a negative byte from sign-extending into the higher bits.
    return ((b[i++] & 0xFF) << 24) | 
                      ((b[i++] & 0xFF) << 16) |
                      ((b[i++] & 0xFF) << 8) |
                      ((b[i++] & 0xFF) << 0);
  }

}
