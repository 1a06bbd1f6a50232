package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.util.Arrays;

/**
 * Collects a request before it goes to the socket. Outside a batch a full buffer is sent at once; in a
 * batch (beginBatch to endBatch) the buffer grows so that the request leaves as one network packet.
 */
public class OutputBuffer {
	static final int CAPACITY = 8192;
	private final SocketOutput output;
	private byte[] buffer = new byte[CAPACITY];
	private int count;
	private boolean batch;

	public OutputBuffer(SocketOutput output) {
		this.output = output;
	}

	public void write(int b) throws ProtocolException {
		if (count == buffer.length) {
			if (batch)
				buffer = Arrays.copyOf(buffer, buffer.length * 2);
			else
				flush();
		}
		buffer[count++] = (byte) b;
	}

	public void write(byte[] data, int offset, int length) throws ProtocolException {
		for (int i = 0; i < length; i++)
			write(data[offset + i]);
	}

	public void beginBatch() {
		batch = true;
	}

	public void endBatch() {
		batch = false;
	}

	/** Sends what is buffered and ends a batch. */
	public void flush() throws ProtocolException {
		if (count > 0)
			output.write(buffer, 0, count);
		count = 0;
		batch = false;
	}

	/** Drops what is buffered and not yet sent. */
	public void reset() {
		count = 0;
		batch = false;
	}

	/** The bytes buffered and not yet sent. */
	public byte[] getBuffer() {
		return Arrays.copyOf(buffer, count);
	}
}
