/*
 * Reads a two-byte big-endian unsigned length prefix; for example, bytes 01 02 give 258, and
 * results range from 0 to 65535.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;

public class ShortLengthReader implements ByteReader
{
  int prefixSize = 2;
  
  @Override
  public int available()
  {
    return 2;
  }

  @Override
  public int read(byte data[], int offset)
  {
    return ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
  }
  
}
