/*
 * Decodes timestamp values held as signed 64-bit milliseconds into TimestampValue seconds and
 * nanoseconds. readFrame reads a top-level value that has a four-byte length from the frame.
 * readElement reads a collection element that has a two-byte length from the value's buffer and
 * advances its offset.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CassandraSqlException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.TimestampValue;

public class TimestampCodec extends Codec
{
  ByteReader lengthReader;

  public static TimestampCodec instance = new TimestampCodec(new ShortLengthReader());

  protected TimestampCodec(ByteReader lengthReader)
  {
    this.lengthReader = lengthReader;
  }

  @Override
  public TimestampValue readFrame(ProtocolReader r) throws CassandraSqlException
  {
    FrameReader fr = r.version;
    int length = fr.readInt();

    // A length of zero or less means a null column value.
    if (length <= 0)
      return null;   
    if (8 != length)
      r.connect();
    long millis = fr.readLong();
    long seconds = millis / 1000;
    millis %= 1000;
    // Java division truncates toward zero, so a negative remainder is moved into range: -1500 ms
    // gives seconds -1 and millis -500, which become seconds -2 and millis 500, that is 500000000
    // nanos.
    if (millis < 0)
    {
      millis = 1000+millis;
      seconds--;
    }
    int nanos = (int)millis*1000000;

    return new TimestampValue(seconds, nanos);
  }

  @Override
  public TimestampValue readElement(ProtocolValue r) throws CassandraSqlException
  {
    byte[] data = r.getBytes();
    int length = data.length;
    int offset = r.getLength();

    int lengthSize = lengthReader.available();
    if (length < (offset) + lengthSize)
      throw CassandraError.protocolException();
    int timestampLength = lengthReader.read(data, offset);
    offset += lengthSize;
    if (8 != timestampLength || length < offset+timestampLength)
      throw CassandraError.protocolException();
    // Bytes are assembled big-endian; the top byte keeps its sign, so negative times decode as
    // negative.
    long timestamp =
      (((long)data[offset++] << 56) |
        ((long)(data[offset++] & 0xFF) << 48) |
        ((long)(data[offset++] & 0xFF) << 40) |
        ((long)(data[offset++] & 0xFF) << 32) |
        ((long)(data[offset++] & 0xFF) << 24) |
        ((long)(data[offset++] & 0xFF) << 16) |
        ((long)(data[offset++] & 0xFF) << 8) |
        ((long)(data[offset++] & 0xFF)));
    
    // The offset advances past the element only after all eight bytes have been read.
    r.setLength(offset);
    
    // floorDiv and floorMod give the same split as readFrame: -1500 becomes -2 seconds and
    // 500000000 nanos.
    return new TimestampValue(Math.floorDiv(timestamp, 1000L), (int)Math.floorMod(timestamp, 1000L)*1000000);
  }

  @Override
  public boolean valuesEqual(Object o1, Object o2)
  {
	return ((TimestampValue)o1).getTime() == (((TimestampValue)o2).getTime());
  }
}
