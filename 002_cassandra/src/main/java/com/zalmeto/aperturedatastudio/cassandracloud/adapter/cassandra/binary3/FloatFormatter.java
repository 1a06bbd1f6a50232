/*
 * Reads a float straight from the task's frame reader. It reads a length int, then four bytes of
 * IEEE bits, and writes the value as text or as null when it is missing.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.FloatCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;

public class FloatFormatter extends FloatCodec {
	public static FloatFormatter INSTANCE = new FloatFormatter(new BigEndianIntReader());

	ByteReader reader;

	FloatFormatter(ByteReader reader) {
		super(reader);
	}

	@SuppressWarnings("unused")
    @Override
	public void appendTo(AbstractConnectionTask task, StringBuilder str) {
		FrameReader frameReader = task.sourceNode;
		
		int n = frameReader.readInt();
		// A length of zero or less means no value, so no further bytes are read.
		if (n <= 0)
			str.append("null");
		else {
			if(n != 4)
				task.connect();
		
			// The bits are reinterpreted rather than converted: 0x3F800000 becomes 1.0.
			float v = Float.intBitsToFloat(frameReader.readInt());
			str.append(v);
		}
	} 
}
