package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameBody;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DataAccessException;

/**
 * The DoubleCodec class reads 8 byte or 64-bit double-precision 
 * floating point values from a protocol frame or buffer.
 *
 */
public class DoubleCodec extends Codec {
  public static DoubleCodec INSTANCE = new DoubleCodec(new ShortLengthReader());
  ByteReader reader;

  protected DoubleCodec(ByteReader reader) {
    this.reader = reader;
  }

  /**
   * Deserializes a cassandra value from a binary reader.
   *
   * @param active
   *            The read connection to read from.
   * @return The object to pass into the IData adapter, or null for an empty value.
   */
  @Override
  public Double read(AbstractConnectionTask active) throws DataAccessException {
    FrameBody body = active.sourceNode;
    int len = body.readInt();
    if (0 >= len) {
      return null;
    }
    if (8 != len) {
      active.connect();
    }
    return Double.longBitsToDouble(body.readLong());
  }

  /**
   * Deserializes a cassandra value from a protocol encoded buffer.
   *
   * @param protocolValue
   *            The source data to deserialize.
   * @return The value type to pass into the IData adapter.
   */
  @Override
  public Double decode(ProtocolValue protocolValue) throws DataAccessException {
    byte[] bytes = protocolValue.getBytes();
    int len = bytes.length;
    int offset = protocolValue.getLength();
    int inc = reader.available();
    if (len < offset + inc) {
      throw CassandraError.protocolException();
    }
    int rem = reader.read(bytes, offset);

    offset += inc;
    if (8 == rem && len >= offset + rem) {
      Long longValue = ((long) bytes[offset++] << 56 | (long) (bytes[offset++] & 0xff) << 48
          | (long) (bytes[offset++] & 0xff) << 40 | (long) (bytes[offset++] & 0xff) << 32
          | (long) (bytes[offset++] & 0xff) << 24 | (long) (bytes[offset++] & 0xff) << 16
          | (long) (bytes[offset++] & 0xff) << 8 | bytes[offset++] & 0xff);
      protocolValue.setLength(offset);
      return Double.longBitsToDouble(longValue);
    }
    throw CassandraError.protocolException();
  }

  @Override
  public boolean equalValues(Object expected, Object actual) {
    return ((Double) expected).equals(actual);
  }
}
