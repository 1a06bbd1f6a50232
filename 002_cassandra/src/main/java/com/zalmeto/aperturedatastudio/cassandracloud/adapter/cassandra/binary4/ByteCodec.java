/*
 * Decodes a one-byte signed integer column and writes it as a literal. The byte can come straight
 * from a connection's network stream or from a byte array held in a ProtocolValue. Each value is
 * preceded by a length, and a length of zero or less means SQL null. appendLiteral goes through
 * the stream decode, so it consumes the same bytes it prints.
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

public class ByteCodec extends Codec
{
	public static ByteCodec INSTANCE = new ByteCodec(new BigEndianIntReader());
	ByteReader reader;
	
	protected ByteCodec(ByteReader reader)
	{
		this.reader = reader;
	}

	@Override
	public Byte decode(AbstractConnectionTask connection) throws DriverException {
		// The first int read is the value's length. Only a length of 1 reads the byte without
		// calling connect() first.
		NetworkReader reader = connection.sourceNode;
        int value = reader.readInt();
        if (value <= 0) {
          return null;
        }
        if (value != 1) {
          connection.connect();
        }
		return (reader.readByte());
	}

	@Override
	public Byte decode(ProtocolValue buffer) throws DriverException {
        byte[] source = buffer.getBytes();
        int i;
        int n;
    	i = buffer.getLength();
    	// n is the size of the length field. The check makes sure that many bytes remain past the
    	// current offset before reader.read looks at them.
    	n = reader.available();
        if ((source.length - buffer.getLength()) < n) 
        {
        	throw CassandraError.protocolException();
        }
        int l = reader.read(source, buffer.getLength());
    	// i now points past the length field at the value. The value is accepted only when the
    	// length read is 1 and that byte lies inside the array, and setLength(i) then moves the
    	// offset past it.
    	i += n;

        if ((l == 1) && (source.length >= i + l)) {
        	byte v = (source[i++]);
	    	buffer.setLength(i);
	        return v;
		}
	    throw CassandraError.protocolException();
	}

	@Override
	public boolean valuesEqual(Object value1, Object value2)
	{
		// value1 must be a non-null Byte or the cast throws; a value2 of any other type compares
		// unequal.
		return ((java.lang.Byte)value1).equals(value2);
	}

	@Override
	public void appendLiteral(AbstractConnectionTask connection, StringBuilder buffer) {
		Byte v = this.decode(connection);
		if (v == null) {
			buffer.append("null");
		} else {
			buffer.append(v);
		}
	}

}
