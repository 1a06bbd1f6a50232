/*
 * Decodes variable-length signed integers into BigDecimal values with scale zero. There are two
 * input paths: a frame stream, where a four-byte length comes before the bytes, and a packed
 * element buffer. In the buffer, the injected length reader gives each element's size.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CassandraSqlException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class VarintCodec extends Codec
{
  ByteReader lengthReader;

  public static VarintCodec instance = new VarintCodec(new ShortLengthReader());

  protected VarintCodec(ByteReader lengthReader)
  {
    this.lengthReader = lengthReader;
  }

  @Override
  public BigDecimal readFrame(ProtocolReader r) throws CassandraSqlException
  {
    FrameReader fr = r.version;
  
    int length = fr.readInt();

    // A zero or negative length returns null, so an empty value decodes as SQL null rather than as
    // zero.
    if (length <= 0)
      return null;
    byte data[] = new byte[length];
    fr.readBytes(data,0,length);
    // BigInteger reads the bytes as big-endian two's complement; for example, 0xFF 0x00 gives
    // -256.
    BigInteger intValue = new BigInteger(data);
    return new BigDecimal(intValue);
  }

  @Override
  public BigDecimal readElement(ProtocolValue r) throws CassandraSqlException
  {
    byte[] data = r.getBytes();
    int length = data.length;
    // The value's length serves as the read cursor, so this element starts at that offset.
    int offset = r.getLength();

    int lengthSize = lengthReader.available();
    // Both bounds checks raise a protocol exception on truncated buffers instead of reading past
    // the end.
    if (length < (offset) + lengthSize)
      throw CassandraError.protocolException();
    int decimalLength = lengthReader.read(data, offset);
    offset += lengthSize;
    if (length < offset+decimalLength)
      throw CassandraError.protocolException();

    byte intData[] = new byte[decimalLength];
    System.arraycopy(data, offset, intData, 0, decimalLength);
    BigInteger intValue = new BigInteger(intData);
    // Advancing past the prefix and payload lets the next element read start right after this one.
    r.setLength(offset+decimalLength);
    
    return new BigDecimal(intValue);    
  }

  @Override
  public boolean valuesEqual(Object o1, Object o2)
  {
    // BigDecimal.equals also compares scale, so 1 and 1.0 count as different.
    return ((BigDecimal)o1).equals(o2);
  }
}
