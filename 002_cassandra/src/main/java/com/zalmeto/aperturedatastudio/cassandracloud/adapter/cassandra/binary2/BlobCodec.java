package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameBody;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DataAccessException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.BlobValue;

/**
 * The BlobCodec class reads bytes up to 2gb
 * from a protocol frame or buffer.
 *
 */
public class BlobCodec extends Codec {
  public static BlobCodec INSTANCE = new BlobCodec(new ShortLengthReader());
  ByteReader reader;

  protected BlobCodec(ByteReader reader) {
    this.reader = reader;
  }

  /**
   * Deserializes a cassandra value from a binary reader.
   *
   * @param active
   *            The read connection to read from.
   * @return The object to pass into the IData adapter, or null for a negative length.
   */
  @Override
  public BlobValue read(AbstractConnectionTask active) throws DataAccessException {
    FrameBody body = active.sourceNode;
    int len = body.readInt();
    if (0 > len) {
      return null;
    }
    byte[] bytes = new byte[len];
    body.readBytes(bytes, 0, len);
    return new BlobValue(bytes, false);
  }

  /**
   * Deserializes a cassandra value from a protocol encoded buffer.
   *
   * @param data
   *            The source data to deserialize.
   * @return The value type to pass into the IData adapter.
   */
  @Override
  public BlobValue decode(ProtocolValue data) throws DataAccessException {
    byte[] bytes = data.getBytes();
    int limit = bytes.length;
    int offset = data.getLength();
    int inc = reader.available();
    if (limit < offset + inc) {
      throw CassandraError.protocolException();
    }
    int len = reader.read(bytes, offset);

    offset += inc;
    if (limit < offset + len) {
      throw CassandraError.protocolException();
    }
    byte[] result = new byte[len];
    System.arraycopy(bytes, offset, result, 0, len);
    offset += len;
    data.setLength(offset);

    return new BlobValue(result, false);
  }

  @Override
  public boolean equalValues(Object expected, Object actual) {
    if (null == expected && null == actual) {
      return true;
    }
    return ((BlobValue) expected).equals((BlobValue) actual);
  }
}
