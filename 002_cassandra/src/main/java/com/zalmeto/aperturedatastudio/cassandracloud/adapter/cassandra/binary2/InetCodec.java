package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameBody;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DataAccessException;

/**
 * The InetCodec class reads inet types which are represented 
 * as an IPV4 or IPV6 address.
 *
 */
public class InetCodec extends Codec {
  public static InetCodec INSTANCE = new InetCodec(new ShortLengthReader());
  ByteReader reader;
  public static final byte HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
      'b', 'c', 'd', 'e', 'f'};

  protected InetCodec(ByteReader reader) {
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
  public String read(AbstractConnectionTask active) throws DataAccessException {
    FrameBody reader = active.sourceNode;
    int len = reader.readInt();
    if (0 >= len) {
      return null;
    }
    if (4 != len && 16 != len) {
      active.connect();
    }
    byte[] buffer = new byte[len];
    StringBuilder sb = new StringBuilder();
    reader.readBytes(buffer, 0, len);
    if (16 == buffer.length) {
      for (int i = 0, next = 2; 16 > i; ++i) {
        if (i == next) {
          sb.append(':');
          next += 2;
        }
        sb.append((char) HEX_DIGITS[(buffer[i] & 0xf0) >> 4]).append(
            (char) HEX_DIGITS[buffer[i] & 0xf]);
      }
    } else if (4 == buffer.length) {
      for (int i = 0; 4 > i; ++i) {
        sb.append(buffer[i] & 0xff);
        if (3 != i) {
          sb.append('.');
        }
      }
    }
    return sb.toString();
  }

  /**
   * Deserializes a cassandra value from a protocol encoded buffer.
   *
   * @param protocolValue
   *            The source data to deserialize.
   * @return The value type to pass into the IData adapter.
   */
  @Override
  public String decode(ProtocolValue protocolValue) throws DataAccessException {
    StringBuilder sb = new StringBuilder();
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
    if (16 == rem) {
      for (int i = 0, next = 2; 16 > i; ++i) {
        if (i == next) {
          sb.append(':');
          next += 2;
        }
        byte b = bytes[offset + i];
        sb.append((char) HEX_DIGITS[(b & 0xf0) >> 4]).append((char) HEX_DIGITS[b & 0xf]);
      }
    } else if (4 == rem) {
      sb.append(0xff & bytes[offset]);
      for (int i = 1; 4 > i; ++i) {
        sb.append('.').append(0xff & bytes[offset + i]);
      }
    } else {
      throw CassandraError.protocolException();
    }
    protocolValue.setLength(offset + rem);

    return sb.toString();
  }

  @Override
  public boolean equalValues(Object expected, Object actual) {
    return ((String) expected).equals(actual);
  }
}
