/*
 * Decodes time-of-day columns into TimeValue objects or into text of the form HH:MM:SS.nnnnnnnnn.
 * A time is sent as an 8-byte count of nanoseconds since midnight. The stream decode and
 * appendLiteral read a length and then the long from the connection. decode(ProtocolValue) takes
 * the same eight bytes from a byte array, after a length read by the shared ByteReader. A length
 * of zero or less means null.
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
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.TimeValue;

public class TimeCodec extends Codec
{
	public static TimeCodec INSTANCE = new TimeCodec(new BigEndianIntReader());
	ByteReader reader;
	
	protected TimeCodec(ByteReader reader)
	{
		this.reader = reader;
	}

	@Override
	public TimeValue decode(AbstractConnectionTask connection) throws DriverException {
		NetworkReader reader = connection.sourceNode;
        int value = reader.readInt();
        if (value <= 0) {
          return null;
        }
        // Only a length of 8 reads the long without calling connect() first.
        if (value != 8) {
          connection.connect();
        }
        long v =  reader.readLong();
    	// Splits the value into whole seconds and the nanosecond remainder, so 3,723,000,000,005
    	// gives 3723 seconds and 5 nanoseconds. The third argument is 0 on this path.
    	return new TimeValue(((int)(v/1000000000)), (int)(v%1000000000), 0);
	}

	@Override
	public TimeValue decode(ProtocolValue buffer) throws DriverException {
        byte[] source = buffer.getBytes();
        int i;
        int n;
    	i = buffer.getLength();
    	n = reader.available();
        if ((source.length - buffer.getLength()) < n) 
        {
        	throw CassandraError.protocolException();
        }
        int l = reader.read(source, buffer.getLength());
    	i += n;

        if ((l == 8) && (source.length >= i + l)) {
            // The first byte is sign-extended and the other seven are masked, giving a big-endian
            // signed long.
            Long v = (((((long)source[i++]) << 56) |
	                (((long)(source[i++] & 0xff)) << 48) |
	                (((long)(source[i++] & 0xff)) << 40) |
	                (((long)(source[i++] & 0xff)) << 32) |
	                (((long)(source[i++] & 0xff)) << 24) |
	                (((long)(source[i++] & 0xff)) << 16) |
	                (((long)(source[i++] & 0xff)) << 8) |
	                (((long)(source[i++] & 0xff))) ));
		    	buffer.setLength(i);
	    	return (new TimeValue(((int)(v/1000000000)), (int)(v%1000000000), 0));
		}
	    throw CassandraError.protocolException();
	}

	@Override
	public boolean valuesEqual(Object value1, Object value2)
	{
		// Compares string forms, so two nulls are equal.
		return String.valueOf(value1).equals(String.valueOf(value2));
	}

	@Override
	public void appendLiteral(AbstractConnectionTask connection, StringBuilder buffer) {
			NetworkReader reader = connection.sourceNode;
	        int value = reader.readInt();
	        if (value <= 0) {
	          buffer.append("null");
	        } else {
	        int minutes;
	        int hours;
	        if (value != 8) {
	          connection.connect();
	        }
	        // nanoseconds since midnight
	        long v =  reader.readLong();
			long epsec = v% 1000000000;
			v /= 1000000000;
			// Adding 10^9 and dropping the leading 1 pads the fraction to nine digits, so 5
			// becomes 000000005.
			String eps = Long.toString((epsec)+1000000000).substring(1);
			// value is reused here to hold the seconds field once the length check is done.
			value = (int)(v%60);
			v /= 60;
			minutes = (int)(v%60);
			v /= 60;
			// Whatever remains after taking out the minutes is the hour, with no wrap at 24.
			hours = (int)(v);
	    	// Example: 3,723,000,000,005 produces 01:02:03.000000005, written without quotes.
	    	buffer.append(hours < 10 ? "0" + hours : hours).append(':').append(minutes < 10 ? "0" + minutes : minutes).append(':').append(value < 10 ? "0" + value : value).append('.').append(eps);
	        }
		}

}
