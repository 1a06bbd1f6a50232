/*
 * Decodes 16-byte UUID values into lowercase hex strings in 8-4-4-4-12 form, 36 characters with
 * dashes. readFrame reads a top-level value that has a four-byte length straight from the frame.
 * readElement reads a collection element that has a two-byte length from the value's buffer and
 * advances its offset. valuesEqual compares the resulting strings.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CassandraSqlException;

public class UuidBytesCodec extends Codec
{
  ByteReader lengthReader;

  public static UuidBytesCodec instance = new UuidBytesCodec(new ShortLengthReader());

  protected UuidBytesCodec(ByteReader lengthReader)
  {
    this.lengthReader = lengthReader;
  }

  @Override
  public String readFrame(ProtocolReader r) throws CassandraSqlException
  {
    FrameReader fr = r.version;
    int uuidLength = fr.readInt();

    // Zero or negative length means a null value.
    if (uuidLength <= 0)
      return null;

    // Lengths other than 16 call r.connect(); shorter ones then fail, and longer ones are read in
    // full, but only the first 16 bytes are formatted.
    if (16 != uuidLength)
      r.connect();
    if (uuidLength < 16)
      throw CassandraError.protocolException();

    byte[] data = new byte[uuidLength];
    StringBuilder builder = new StringBuilder();

    fr.readBytes(data, 0, uuidLength);

    // A dash goes before bytes 4, 6, 8 and 10, splitting 32 hex digits into groups of 8, 4, 4, 4
    // and 12; each byte gives its high nibble then its low nibble, so 0xA3 becomes a3.
    for (int i = 0; i < 16; ++i)
    {
      if ((4 == i) || (6 == i) || (8 == i) || (10 == i))
        builder.append('-');
      builder
          .append((char) HEX_DIGITS[((int) data[i] & 0xF0) >> 4]).append(
              (char) HEX_DIGITS[data[i] & 0x0F]);
    }

    return builder.toString();
  }

  @Override
  public String readElement(ProtocolValue r) throws CassandraSqlException
  {
    byte[] data = r.getBytes();
    int length = data.length;
    int offset = r.getLength();

    StringBuilder builder = new StringBuilder();
    int lengthSize = lengthReader.available();
    if (length < (offset) + lengthSize)
      throw CassandraError.protocolException();
    int uuidLength = lengthReader.read(data, offset);
    offset += lengthSize;
    if (length < offset+uuidLength)
      throw CassandraError.protocolException();
    // Only 16-byte elements are accepted; the offset moves past the element only when formatting
    // succeeds.
    if (16 == uuidLength)
    {
      byte b;
      for (int i = 0; i < 16; ++i)
      {
        if ((4 == i) || (6 == i) || (8 == i) || (10 == i))
          builder.append('-');
        b = data[offset+i];
        builder
            .append((char) HEX_DIGITS[((int) b & 0xF0) >> 4]).append(
                (char) HEX_DIGITS[b & 0x0F]);
      }
      r.setLength(offset+uuidLength);
    }
    else
    {
      throw CassandraError.protocolException();
    }

    return builder.toString();
  }
  static final byte[] HEX_DIGITS = new byte[]
    {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

  @Override
  public boolean valuesEqual(Object o1, Object o2)
  {
	return ((String)o1).equals(o2);
  }
}
