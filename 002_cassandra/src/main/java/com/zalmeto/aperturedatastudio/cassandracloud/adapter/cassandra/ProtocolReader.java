package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;

/**
 * What a codec reads a frame value through: version is the frame reader of the connection's
 * protocol version, and connect() raises the protocol error for a malformed value.
 */
public abstract class ProtocolReader
{
	public FrameReader version;

	abstract public void connect();
}
