package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameBody;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DataAccessException;

/**
 * The BooleanCodec class reads boolean values
 * from a protocol frame or buffer.
 *
 */
public class BooleanCodec extends Codec {
  public static BooleanCodec INSTANCE = new BooleanCodec(new ShortLengthReader());
  ByteReader reader;

  protected BooleanCodec(ByteReader reader) {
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
  public Boolean read(AbstractConnectionTask active) throws DataAccessException {
    FrameBody body = active.sourceNode;
    int len = body.readInt();
    if (0 >= len) {
      return null;
    }
    if (1 != len) {
      active.connect();
    }
    return 0 != body.readByte();
  }

  /**
   * Deserializes a cassandra value from a protocol encoded buffer.
   *
   * @param protocolValue
   *            The source data to deserialize.
   * @return The value type to pass into the IData adapter.
   */
  @Override
  public Boolean decode(ProtocolValue protocolValue) throws DataAccessException {
    byte[] bytes = protocolValue.getBytes();
    int len = bytes.length;
    int offset = protocolValue.getLength();
    int inc = reader.available();
    if (len < offset + inc) {
      throw CassandraError.protocolException();
    }
    int rem = reader.read(bytes, offset);

    offset += inc;
    if (1 == rem && len >= offset + rem) {
      Boolean result = (0 != bytes[offset]);
      protocolValue.setLength(offset + 1);
      return result;
    }
    throw CassandraError.protocolException();
  }

  @Override
  public boolean equalValues(Object expected, Object actual) {
    return ((Boolean) expected).equals(actual);
  }
}
