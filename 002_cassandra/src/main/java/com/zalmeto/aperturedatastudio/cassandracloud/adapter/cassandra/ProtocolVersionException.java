/*
 * Signals that a reply's protocol version differs from the request's, and keeps the server version
 * for callers in this package.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;

public class ProtocolVersionException extends DriverException
{
	private byte serverVersion;

	public ProtocolVersionException(byte requestVersion, byte responseVersion)
	{
		super(null, "The request was submitted using a protocol version of "+requestVersion+
				", but the server reply indicated a protocol version of "+responseVersion, "08001", 0);
		// Keeps only the low seven bits: a reply byte of 0x85 is stored as 5, while the message
		// above shows the unmasked byte.
		serverVersion = (byte) (responseVersion & 0x7f);
	}

	/**
	 * @return server protocol version
	 */
	final byte getServerVersion()
	{
		return serverVersion;
	}

}
