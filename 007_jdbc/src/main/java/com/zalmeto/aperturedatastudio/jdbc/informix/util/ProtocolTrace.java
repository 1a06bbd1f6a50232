package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Traces the packets of the wire protocol to the log "informix.protocol" at level FINEST.
 */
public final class ProtocolTrace {
	static final Logger LOGGER = Logger.getLogger("informix.protocol");

	private ProtocolTrace() {
	}

	/**
	 * Traces the bytes buffered so far and notes that the next omittedLength bytes are left out, e.g. a
	 * user name and password.
	 */
	public static void traceOmitted(Socket socket, byte[] buffered, int omittedLength, String text) {
		if (!LOGGER.isLoggable(Level.FINEST))
			return;
		StringBuilder hex = new StringBuilder();
		for (byte b : buffered)
			hex.append(String.format("%02x", b & 0xFF));
		LOGGER.finest(socket + ": " + hex + " [" + text + ": " + omittedLength + " bytes]");
	}
}
