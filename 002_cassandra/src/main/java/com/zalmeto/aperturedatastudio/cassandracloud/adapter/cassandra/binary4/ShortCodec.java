/*
 * Decodes a two-byte signed integer column from either a connection's network stream or a byte
 * array in a ProtocolValue, and writes it as a literal. Each value is preceded by a length, and a
 * length of zero or less means null. appendLiteral reuses the stream decode, so it consumes the
 * value it prints.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.BigEndianIntReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.NetworkReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;

public class ShortCodec extends Codec
{
	public static ShortCodec INSTANCE = new ShortCodec(new BigEndianIntReader());
	ByteReader reader;
	
	protected ShortCodec(ByteReader reader)
	{
		this.reader = reader;
	}

	@Override
	public Short decode(AbstractConnectionTask connection) throws DriverException {
		NetworkReader reader = connection.sourceNode;
        int value = reader.readInt();
        if (value <= 0) {
          return null;
        }
        // Only a length of 2 reads the short without calling connect() first.
        if (value != 2) {
          connection.connect();
        }
		return (reader.readShort());
	}

	@Override
	public Short decode(ProtocolValue buffer) throws DriverException {
        byte[] source = buffer.getBytes();
        int i;
        int n;
    	i = buffer.getLength();
    	n = reader.available();
        // Requires room for the n-byte length field past the current offset before reader.read
        // examines it. i is then moved past that field, and the two value bytes must also fit in
        // the array.
        if ((source.length - buffer.getLength()) < n) 
        {
        	throw CassandraError.protocolException();
        }
        int l = reader.read(source, buffer.getLength());
    	i += n;

        if ((l == 2) && (source.length >= i + l)) {
        	// Big-endian assembly: bytes 0xFF 0xFE give 0xFFFE, which the short cast turns into
        	// -2.
        	short v = (short)(((source[i++] & 0xff) << 8) | (source[i++] & 0xff));
	    	buffer.setLength(i);
	        return v;
		}
	    throw CassandraError.protocolException();
	}

	@Override
	public boolean valuesEqual(Object value1, Object value2)
	{
		// value1 must be a non-null Short or the cast throws; a value2 of another type compares
		// unequal.
		return ((java.lang.Short)value1).equals(value2);
	}

	@Override
	public void appendLiteral(AbstractConnectionTask connection, StringBuilder buffer) {
		Short v = this.decode(connection);
		if (v == null) {
			buffer.append("null");
		} else {
			buffer.append(v);
		}
	}

}
