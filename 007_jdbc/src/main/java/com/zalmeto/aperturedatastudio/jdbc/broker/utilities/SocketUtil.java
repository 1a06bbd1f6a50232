package com.zalmeto.aperturedatastudio.jdbc.broker.utilities;

import java.io.IOException;
import java.net.Socket;

/**
 * Socket helpers of the broker.
 */
public final class SocketUtil {
	private SocketUtil() {
	}

	/** Closes the socket, if any, ignoring a failure to close. */
	public static void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}
}
