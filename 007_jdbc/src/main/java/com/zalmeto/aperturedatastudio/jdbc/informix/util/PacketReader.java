package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.nio.charset.StandardCharsets;

/**
 * Reads the values of a reply, big-endian, from the input buffer.
 */
public class PacketReader {
	private final InputBuffer in;
	private StringSink session;

	public PacketReader(InputBuffer in) {
		this.in = in;
	}

	public void setSession(StringSink session) {
		this.session = session;
	}

	public int readByte() throws ProtocolException {
		return in.readByte();
	}

	public short readShort() throws ProtocolException {
		return (short) ((in.readByte() << 8) | in.readByte());
	}

	public int readInt() throws ProtocolException {
		return (readShort() << 16) | (readShort() & 0xFFFF);
	}

	public void readFully(byte[] data, int offset, int length) throws ProtocolException {
		in.readFully(data, offset, length);
	}

	public String readFixedString(int length) throws ProtocolException {
		byte[] data = new byte[length];
		in.readFully(data, 0, length);
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	public void skipPadByte() throws ProtocolException {
		in.readByte();
	}

	public void skipBytes(int count) throws ProtocolException {
		for (int i = 0; i < count; i++)
			in.readByte();
	}

	/** Unsigned int. */
	public long readUnsignedInt() throws ProtocolException {
		return readInt() & 0xFFFFFFFFL;
	}
}
