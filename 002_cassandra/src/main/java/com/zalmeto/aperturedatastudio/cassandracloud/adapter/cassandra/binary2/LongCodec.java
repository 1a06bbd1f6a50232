package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameBody;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DataAccessException;

/**
 * The LongCodec class reads 8 byte or 64-bit integers
 * from a protocol frame or buffer.
 *
 */
public class LongCodec extends Codec {
  public static LongCodec INSTANCE = new LongCodec(new ShortLengthReader());
  ByteReader reader;

  protected LongCodec(ByteReader reader) {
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
  public Long read(AbstractConnectionTask active) throws DataAccessException {
    FrameBody reader = active.sourceNode;
    int len = reader.readInt();
    if (0 >= len) {
      return null;
    }
    if (8 != len) {
      active.connect();
    }
    return reader.readLong();
  }

  /**
   * Deserializes a cassandra value from a protocol encoded buffer.
   *
   * @param protocolValue
   *            The source data to deserialize.
   * @return The value type to pass into the IData adapter.
   */
  @Override
  public Long decode(ProtocolValue protocolValue) throws DataAccessException {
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
      Long value = ((long) bytes[offset++] << 56 | (long) (bytes[offset++] & 0xff) << 48
          | (long) (bytes[offset++] & 0xff) << 40 | (long) (bytes[offset++] & 0xff) << 32
          | (long) (bytes[offset++] & 0xff) << 24 | (long) (bytes[offset++] & 0xff) << 16
          | (long) (bytes[offset++] & 0xff) << 8 | bytes[offset++] & 0xff);
      protocolValue.setLength(offset);
      return value;
    }
    throw CassandraError.protocolException();
  }

  @Override
  public boolean equalValues(Object expected, Object actual) {
    return ((Long) expected).equals(actual);
  }
}
