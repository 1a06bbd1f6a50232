package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameBody;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DataAccessException;

/**
 * The IntegerCodec class reads four byte or 32-bit integer
 * values from a protocol frame or buffer.
 *
 */
public class IntegerCodec extends Codec {
  public static IntegerCodec INSTANCE = new IntegerCodec(new ShortLengthReader());
  ByteReader reader;

  protected IntegerCodec(ByteReader reader) {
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
  public Integer read(AbstractConnectionTask active) throws DataAccessException {
    FrameBody body = active.sourceNode;
    int len = body.readInt();
    if (0 >= len) {
      return null;
    }
    if (4 != len) {
      active.connect();
    }
    return body.readInt();
  }

  /**
   * Deserializes a cassandra value from a protocol encoded buffer.
   *
   * @param protocolValue
   *            The source data to deserialize.
   * @return The value type to pass into the IData adapter.
   */
  @Override
  public Integer decode(ProtocolValue protocolValue) throws DataAccessException {
    byte[] bytes = protocolValue.getBytes();
    int len = bytes.length;
    int offset = protocolValue.getLength();
    int inc = reader.available();
    if (len < offset + inc) {
      throw CassandraError.protocolException();
    }
    int rem = reader.read(bytes, offset);

    offset += inc;
    if (4 == rem && len >= offset + rem) {
      Integer intValue = bytes[offset++] << 24 | (bytes[offset++] & 0xff) << 16
          | (bytes[offset++] & 0xff) << 8 | bytes[offset++] & 0xff;
      protocolValue.setLength(offset);
      return intValue;
    }
    throw CassandraError.protocolException();
  }

  @Override
  public boolean equalValues(Object expected, Object actual) {
    return ((Integer) expected).equals(actual);
  }
}
