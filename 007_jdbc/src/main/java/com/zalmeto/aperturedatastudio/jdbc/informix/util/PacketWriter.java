package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.nio.charset.StandardCharsets;

/**
 * Writes the values of a request, big-endian, into the output buffer. A string goes as a short byte
 * count then its bytes.
 */
public class PacketWriter {
	private final OutputBuffer out;
	private StringSink session;

	public PacketWriter(OutputBuffer out) {
		this.out = out;
	}

	public void setSession(StringSink session) {
		this.session = session;
	}

	public void writeByte(int value) throws ProtocolException {
		out.write(value);
	}

	public void writeShort(int value) throws ProtocolException {
		out.write(value >> 8);
		out.write(value);
	}

	public void writeInt(int value) throws ProtocolException {
		writeShort(value >> 16);
		writeShort(value);
	}

	public void writeBytes(byte[] data) throws ProtocolException {
		out.write(data, 0, data.length);
	}

	/** Writes a short count and the string's bytes; returns the count. */
	public int writeString(String value) throws ProtocolException {
		byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
		writeShort(bytes.length);
		writeBytes(bytes);
		return bytes.length;
	}

	public void writeChars(char[] value) throws ProtocolException {
		writeShort(value.length);
		for (char c : value)
			out.write(c);
	}

	public void writePadByte(int value) throws ProtocolException {
		out.write(value);
	}

	public void flush() throws ProtocolException {
		out.flush();
	}

	public void endBatch() {
		out.endBatch();
	}

	/** A string padded to an even length. */
	public void writePaddedString(String value) throws ProtocolException {
		if (writeString(value) % 2 == 1)
			out.write(0);
	}

	/** The byte repeated count times. */
	public void writeRepeated(byte value, int count) throws ProtocolException {
		for (int i = 0; i < count; i++)
			out.write(value);
	}

	/** A chunk: a short count then the bytes. */
	public void writeChunk(byte[] data, int offset, int length) throws ProtocolException {
		writeShort(length);
		out.write(data, offset, length);
	}
}
