package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The output side of the socket to the server; failures become ProtocolExceptions.
 */
public class SocketOutput {
	private final Socket socket;
	private OutputStream out;

	public SocketOutput(Socket socket) {
		this.socket = socket;
	}

	public void write(byte[] buffer, int offset, int length) throws ProtocolException {
		try {
			if (out == null)
				out = socket.getOutputStream();
			out.write(buffer, offset, length);
			out.flush();
		} catch (IOException e) {
			throw new ProtocolException(e.getMessage(), e);
		}
	}
}
