/*
 * Reads and checks the nine-byte header of each protocol version 4 response frame and returns its
 * opcode. getAttempts requires the version byte to equal 0x84 and records the whole frame length
 * in responseLength. It passes error frames (opcode 0) to readErrorDetails and skips the warning
 * strings when the flags byte is exactly the warning flag.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolVersionException;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;

public class FrameReader extends com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.FrameHeaderReader
{
	public static String revision3 = "$Revision$";
	public static final byte FLAG_NONE = 0x00;
	public static final byte FLAG_COMPRESSED = 0x01;
	public static final byte FLAG_TRACING = 0x02;
	public static final byte FLAG_CUSTOM_PAYLOAD = 0x04;
	public static final byte FLAG_WARNING = 0x08;

	public FrameReader(Connection connection) {
		super(connection);
		version = (byte)0x84;
	}

	@Override
	public int getAttempts()
	{
       	// Reset first, so a frame with the wrong version leaves it at 0.
       	responseLength = 0;

		byte version = sourceNode.readByte();
		if (version != this.version)
		{
			throw new ProtocolVersionException(this.version, version);
		}

		byte flags = sourceNode.readByte();

		// stream id, not checked
		sourceNode.readShort();
		byte opcode = sourceNode.readByte();
		// Body length plus the 9 header bytes; a 100-byte body gives 109.
		responseLength = 9 + sourceNode.readInt();
		// Only a flags byte of exactly 0x00 or 0x08 avoids connect(). A combination such as
		// warning plus tracing (0x0A) does not.
		if ((FLAG_NONE != flags) && (flags != FLAG_WARNING))
		{
			connect();
		}
		// opcode 0 is an error response
		if (opcode == 0)
		{
			readErrorDetails();
		}
		if (flags == FLAG_WARNING) {
			// The warning list is a short count followed by that many strings, and each string is
			// skipped.
			int warnings = sourceNode.readShort();
			for (int i = 1; i <= warnings; i++) {
				sourceNode.skipString();
			}
		}
		
		return opcode;
	}

}
