package com.zalmeto.aperturedatastudio.jdbc.broker.utilities;

import com.zalmeto.aperturedatastudio.jdbc.broker.BrokerConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

/**
 * One message of the broker protocol. A message is a header of MESSAGE_HEADER_SIZE bytes (protocol
 * version and message type as unsigned bytes, body length as an int) followed by the body. In the
 * body an int takes 4 bytes, a long 8, and a string an int byte count (-1 for null) then its UTF-8
 * bytes.
 */
public class ProtocolChannel {
	private final BrokerLogger log;
	private ByteArrayOutputStream body;
	private DataOutputStream out;
	private DataInputStream in;
	private int protocolVersion;
	private int messageType;

	public ProtocolChannel(BrokerLogger log) {
		this.log = log;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public int getMessageType() {
		return messageType;
	}

	/** Reads the next whole message from the socket; its body is then read with readInt and readString. */
	public void readMessage(Socket socket) throws IOException {
		DataInputStream din = new DataInputStream(socket.getInputStream());
		protocolVersion = din.readUnsignedByte();
		messageType = din.readUnsignedByte();
		byte[] data = new byte[din.readInt()];
		din.readFully(data);
		in = new DataInputStream(new ByteArrayInputStream(data));
		if (log.isFinestLoggable()) {
			log.startLogMessage("Message received.");
			log.addValuePair("Protocol Version", protocolVersion);
			log.addValuePair("Message Type", messageType);
			log.addValuePair("Length", data.length);
			log.log(Level.FINEST, "ProtocolChannel.readMessage");
		}
	}

	public void startMessage(int version, int type) {
		protocolVersion = version;
		messageType = type;
		body = new ByteArrayOutputStream(BrokerConstants.MAX_MESSAGE_SIZE);
		out = new DataOutputStream(body);
	}

	public void writeInt(int value) {
		try {
			out.writeInt(value);
		} catch (IOException e) { // a byte array stream does not fail
			throw new UncheckedIOException(e);
		}
	}

	public void writeLong(long value) {
		try {
			out.writeLong(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeString(String value) {
		if (value == null) {
			writeInt(-1);
		} else {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			writeInt(bytes.length);
			body.write(bytes, 0, bytes.length);
		}
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public String readString() throws IOException {
		int length = in.readInt();
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Writes the message begun with startMessage to the socket. */
	public void sendMessage(Socket socket) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream(BrokerConstants.MESSAGE_HEADER_SIZE + body.size());
		DataOutputStream header = new DataOutputStream(packet);
		header.writeByte(protocolVersion);
		header.writeByte(messageType);
		header.writeInt(body.size());
		body.writeTo(packet);
		OutputStream os = socket.getOutputStream();
		os.write(packet.toByteArray());
		os.flush();
	}
}
