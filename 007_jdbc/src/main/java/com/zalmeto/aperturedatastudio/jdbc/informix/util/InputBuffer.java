package com.zalmeto.aperturedatastudio.jdbc.informix.util;

/**
 * Buffers what is read from the socket.
 */
public class InputBuffer {
	private final SocketInput input;
	private final byte[] buffer = new byte[8192];
	private int position;
	private int limit;

	public InputBuffer(SocketInput input) {
		this.input = input;
	}

	public int readByte() throws ProtocolException {
		if (position == limit) {
			limit = input.read(buffer, 0, buffer.length);
			position = 0;
		}
		return buffer[position++] & 0xFF;
	}

	public void readFully(byte[] data, int offset, int length) throws ProtocolException {
		while (length > 0) {
			if (position == limit) {
				limit = input.read(buffer, 0, buffer.length);
				position = 0;
			}
			int count = Math.min(length, limit - position);
			System.arraycopy(buffer, position, data, offset, count);
			position += count;
			offset += count;
			length -= count;
		}
	}
}
