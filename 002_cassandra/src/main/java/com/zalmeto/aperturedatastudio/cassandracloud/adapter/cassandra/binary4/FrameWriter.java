/*
 * Frame writer for protocol version 4. It reuses the version 3 writer and only sets
 * protocolVersion to 4 once the base constructor has run.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;

public class FrameWriter extends com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.FrameWriter
{
	public FrameWriter(Connection connection)
	{
		super(connection);
		protocolVersion = 4;
	}

}
