package com.zalmeto.aperturedatastudio.jdbc.informix.util;

/**
 * A failure to send or receive the packets of the wire protocol.
 */
public class ProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProtocolException(String message) {
		super(message);
	}

	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
