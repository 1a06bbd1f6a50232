package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The input side of the socket to the server; failures become ProtocolExceptions.
 */
public class SocketInput {
	private final Socket socket;
	private InputStream in;

	public SocketInput(Socket socket) {
		this.socket = socket;
	}

	/** Reads at least one byte; end of stream is an error. */
	public int read(byte[] buffer, int offset, int length) throws ProtocolException {
		try {
			if (in == null)
				in = socket.getInputStream();
			int count = in.read(buffer, offset, length);
			if (count < 0)
				throw new ProtocolException("The server closed the connection");
			return count;
		} catch (IOException e) {
			throw new ProtocolException(e.getMessage(), e);
		}
	}
}
