/*
 * Writes a Double decoded by the parent codec with Double.toString, or null when the read yields
 * no value.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.DoubleCodec;

public class DoubleFormatter extends DoubleCodec {
	public static DoubleFormatter INSTANCE = new DoubleFormatter(new BigEndianIntReader());

	ByteReader reader;

	DoubleFormatter(ByteReader reader) {
		super(reader);
	}

	/**
	 * Double.toString uses exponent form from 1e7 upward, so 12345678.0 prints as 1.2345678E7.
	 */
	@Override
	public void appendTo(AbstractConnectionTask task, StringBuilder str) {
		Double v = read(task);
		if (v == null)
			str.append("null");
		else
			str.append(v.toString());
	}
}
