package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameBody;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DataAccessException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The DecimalCodec class reads arbitrary precision decimal
 * numbers from a protocol frame or buffer.
 *
 */
public class DecimalCodec extends Codec {
  public static DecimalCodec INSTANCE = new DecimalCodec(new ShortLengthReader());
  ByteReader reader;

  protected DecimalCodec(ByteReader reader) {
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
  public BigDecimal read(AbstractConnectionTask active) throws DataAccessException {
    FrameBody body = active.sourceNode;
    int len = body.readInt();
    if (0 >= len) {
      return null;
    }
    if (5 > len) {
      active.connect();
    }
    int scale = body.readInt();
    byte[] array = new byte[len - 4];
    body.readBytes(array, 0, len - 4);
    BigInteger value = new BigInteger(array);
    return new BigDecimal(value, scale);
  }

  /**
   * Deserializes a cassandra value from a protocol encoded buffer.
   *
   * @param protocolValue
   *            The source data to deserialize.
   * @return The value type to pass into the IData adapter.
   */
  @Override
  public BigDecimal decode(ProtocolValue protocolValue) throws DataAccessException {
    byte[] bytes = protocolValue.getBytes();
    int len = bytes.length;
    int offset = protocolValue.getLength();
    int inc = reader.available();
    if (len < offset + inc) {
      throw CassandraError.protocolException();
    }
    int rem = reader.read(bytes, offset);

    offset += inc;
    if (len < offset + rem) {
      throw CassandraError.protocolException();
    }
    // The first four bytes hold the scale, the rest the unscaled value.
    int scale = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16
        | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    byte[] array = new byte[rem - 4];
    System.arraycopy(bytes, offset + 4, array, 0, rem - 4);
    BigInteger value = new BigInteger(array);
    offset += rem;
    protocolValue.setLength(offset);

    return new BigDecimal(value, scale);
  }

  @Override
  public boolean equalValues(Object expected, Object actual) {
    return ((BigDecimal) expected).equals(actual);
  }
}
