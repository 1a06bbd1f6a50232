package com.zalmeto.aperturedatastudio.jdbc.informix.sqli;

import com.zalmeto.aperturedatastudio.jdbc.informix.InformixImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.SessionInfo;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolException;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.SocketOutput;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.SocketInput;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.StringSink;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.OutputBuffer;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.InputBuffer;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.PacketWriter;

import java.net.Socket;
import java.sql.SQLException;

/**
 * This class represents a connection to the Informix database.
 */

public class ConnectionChannel {
	private static String footprint = "$Revision$";

	public Socket socket;
	private PacketReader reader;
	private PacketWriter writer;
	OutputBuffer outBuffer;
	/**
	 * This holds the server code set name that getJavaEncodingName maps. A null value maps to
	 * us-ascii.
	 */
	public String encoding;
	public String serverEncoding;
	/**
	 * This field is created eagerly, so getHandles returns a non-null object unless the public
	 * field is reassigned.
	 */
	public LargeObjectFastPath handles = new LargeObjectFastPath();
	public SessionInfo sessionInfo;
	private InformixImplConnection connection;
	public BaseExceptions exceptions;
	public StringSink session;
	public boolean strictMode = false;

	/**
	 * Creates a channel over the given socket for the given connection.
	 * 
	 * @param newSocket
	 *            the socket to read from and write to
	 * @param newConnection
	 *            the owning connection
	 * @param strict
	 *            the strict mode flag
	 */
	public ConnectionChannel(Socket newSocket,
			InformixImplConnection newConnection, boolean strict)
			throws SQLException {
		socket = newSocket;
		connection = newConnection;
		strictMode = strict;
		// The exceptions and sessionInfo fields come from the connection, so newConnection must be
		// non-null and have both set before the channel is built.
		exceptions = newConnection.exceptions;
		sessionInfo = newConnection.sessionInfo;
		// Both the input and the output streams wrap the same socket, so requests and replies
		// share one connection.
		SocketInput inputStream = new SocketInput(socket);

		InputBuffer inbound = new InputBuffer(inputStream);
		reader = new PacketReader(inbound);
		SocketOutput outbound = new SocketOutput(socket);
		// The output buffer is kept in a field so statements can reset the bytes the writer builds
		// on before composing a new request.
		outBuffer = new OutputBuffer(outbound);
		writer = new PacketWriter(outBuffer);

	}

	/**
	 * Returns the connection represented by this
	 * <code>InformixImplConnection</code> object.
	 * 
	 * @return the connection
	 */
	public InformixImplConnection getConnection() {
		return connection;
	}

	/**
	 * Closes the socket and drops the reader and writer.
	 * 
	 * @exception SQLException
	 *                          something went wrong
	 */
	public void close() throws SQLException {
		// The reader and writer are cleared only if socket.close() returns normally. Any failure
		// is replaced by a new SQLException with code -49995 and SQLState "08001", and the
		// original exception is not attached.
		try {
			socket.close();
			reader = null;
			writer = null;
		} catch (Exception e) {
			throw exceptions.createException(-49995, null, "08001");
		}
	}

	/**
	 * Read a counted string (Java-style).
	 * 
	 * @return the string
	 * @exception ProtocolException
	 *                               we had a problem sending/receiving packets to
	 *                               Informix
	 */
	String readCountedString() throws ProtocolException {
		// The count includes the trailing null byte, so a count of 4 reads "abc" plus the null and
		// returns "abc"; a count of 0 or 1 returns "". Unlike readPaddedString, no pad byte is
		// skipped for an odd count.
		short stringSize = reader.readShort(); // length w/null byte
		String string = reader.readFixedString(stringSize); // read the string &
															// trailing null
		return (stringSize > 1) ? string.substring(0, stringSize - 1) : ""; // don't
																			// return
																			// null
																			// byte
																			// @
																			// end
	}

	/**
	 * Sends the string with a trailing NULL.
	 * 
	 * @param string
	 *            java string to send.
	 */
	public void writeCString(String string) throws ProtocolException {
		// The null is appended here, so "ab" goes to the writer as 3 characters. No pad byte is
		// added, unlike writePaddedString.
		string += '\000';
		writer.writeString(string);
	}

	/**
	 * Sends the characters with a trailing NULL; does nothing for null.
	 * 
	 * @param string
	 *            java string to send.
	 */
	public void writeCharArray(char string[]) throws ProtocolException {
		// A null array sends nothing at all, not even the terminator. An empty array sends only
		// the terminator.
		if (string != null) {
			char tmp[] = new char[string.length + 1];
			System.arraycopy(string, 0, tmp, 0, string.length);
			tmp[string.length] = '\000';
			writer.writeChars(tmp);
		}
	}

	/**
	 * Reads padded byte bumping to even byte boundary if necessary.
	 * 
	 * @return the string
	 * @exception ProtocolException
	 *                               we had a problem sending/receiving packets to
	 *                               Informix
	 */
	public String readPaddedString() throws ProtocolException {
		// An odd-length string is followed by one pad byte so the stream stays on an even
		// boundary. A count of 5 consumes the 2-byte count, 5 string bytes and 1 pad byte.
		short stringSize =  reader.readShort();
		String string = reader.readFixedString(stringSize); // read the string
		if (stringSize % 2 == 1) {// read in & eat-up last one...
			reader.skipPadByte();
		}
		return string;
	}

	/**
	 * Reads padded bytes bumping to even byte boundary if necessary.
	 * 
	 * @param byteCount
	 *            the number of bytes to read
	 * @return the bytes
	 * @exception ProtocolException
	 *                               something went wrong
	 */
	public byte[] readPaddedBytes(int byteCount) throws ProtocolException {

		// A byteCount of 0 reads nothing and returns an empty array. A negative count throws
		// NegativeArraySizeException before anything is read.
		byte data[] = new byte[byteCount];
		reader.readFully(data, 0, byteCount);

		if (byteCount % 2 == 1) {
			reader.skipPadByte();
		}

		return data;
	}

	/**
	 * Reads fixed string of length stringSize.
	 * 
	 * @param stringSize
	 *            the length of the string to read
	 * @return the decoded string
	 * @exception ProtocolException
	 *                               something went wrong
	 */
	public String readFixedString(int stringSize) throws ProtocolException {
		// This uses the same padding rule as readPaddedString, but the length comes from the
		// caller instead of the stream. The reader must be positioned just past any count.
		String string = reader.readFixedString(stringSize); // read the string
		if (stringSize % 2 == 1) { // if it's not even read the extra one in
			reader.skipPadByte();
		}
		return string;
	}

	/**
	 * Writes padded string bumping to even byte boundary if necessary.
	 * 
	 * @param string
	 *            java string to send.
	 */
	public void writePaddedString(String string) throws ProtocolException {
		// The pad decision uses the count returned by writeString, not string.length(), so it
		// follows what was actually written.
		if (writer.writeString(string) % 2 == 1) { // write the string
			writer.writePadByte(0); // & eat-up last one if necessary
		}
	}

	/**
	 * Writes a string of a command (a database name, for instance), padded to an even length.
	 */
	public void writeString(String string) throws ProtocolException {
		writePaddedString(string);
	}

	/**
	 * Return the reader used to receive network data; the reader is
	 * buffered for efficiency.
	 * 
	 * @return the buffered reader
	 */
	public PacketReader getReader() {
		return reader;
	}

	/**
	 * Returns the writer used to send network data; the writer is buffered for
	 * efficiency.
	 * 
	 * @return the buffered writer
	 */
	public PacketWriter getWriter() {
		return writer;
	}

	/**
	 * Return the large object handles used to deal with large objects.
	 * 
	 * @return the large object handles
	 */
	public LargeObjectFastPath getHandles() {
		return handles;
	}

	/**
	 * The timeout is set before the sink is shared, so the writer and reader see the same
	 * configured sink. The session must be non-null, and this must not be called after close(),
	 * because writer and reader would then be null.
	 */
	public void setSession(StringSink session) {
		session.setTimeout(2000);
		writer.setSession(session);
		reader.setSession(session);
		this.session = session;
	}

	/**
	 * Maps the code set name in <code>encoding</code> to a Java charset name,
	 * falling back to us-ascii.
	 * 
	 * @return the Java charset name
	 */
	public String getJavaEncodingName() {
		// Matching is case-insensitive and the first matching branch wins. A null or unrecognised
		// code set name falls back to us-ascii. Results are Java charset names, and this method
		// does not check that the running JVM supports them.
		String en = "us-ascii";
		if (encoding == null || encoding.equalsIgnoreCase("ASCII"))
			en = "us-ascii";
		else if (encoding.equalsIgnoreCase("819") || encoding.equalsIgnoreCase("0333")
				|| encoding.equalsIgnoreCase("ISO8859_1")
				|| encoding.equalsIgnoreCase("8859_1"))
			en = "iso-8859-1";
		else if (encoding.equalsIgnoreCase("Cp1252") || encoding.equalsIgnoreCase("1252"))
			en = "windows-1252";
		else if (encoding.equalsIgnoreCase("UTF8") || encoding.equalsIgnoreCase("UTF-8")
				|| encoding.equalsIgnoreCase("CP57372") || encoding.equalsIgnoreCase("57372"))
			en = "UTF-8";
		else if (encoding.equalsIgnoreCase("UTF-16LE")
				|| encoding.equalsIgnoreCase("unicode")
				|| encoding.equalsIgnoreCase("57349") || encoding.equalsIgnoreCase("ucs4"))
			en = "UTF-16LE";
		else if (encoding.equalsIgnoreCase("Cp1250") || encoding.equalsIgnoreCase("1250"))
			en = "windows-1250";
		else if (encoding.equalsIgnoreCase("Cp1251") || encoding.equalsIgnoreCase("1251"))
			en = "windows-1251";
		else if (encoding.equalsIgnoreCase("Cp1253") || encoding.equalsIgnoreCase("1253"))
			en = "windows-1253";
		else if (encoding.equalsIgnoreCase("Cp1254") || encoding.equalsIgnoreCase("1254"))
			en = "windows-1254";
		else if (encoding.equalsIgnoreCase("Cp1255") || encoding.equalsIgnoreCase("1255"))
			en = "windows-1255";
		else if (encoding.equalsIgnoreCase("Cp1256") || encoding.equalsIgnoreCase("1256"))
			en = "windows-1256";
		else if (encoding.equalsIgnoreCase("Cp1257") || encoding.equalsIgnoreCase("1257"))
			en = "windows-1257";
		else if (encoding.equalsIgnoreCase("Cp1258") || encoding.equalsIgnoreCase("1258"))
			en = "windows-1258";
		else if (encoding.equalsIgnoreCase("8859_2"))
			en = "iso-8859-2";
		else if (encoding.equalsIgnoreCase("O8859_3"))
			en = "iso-8859-3";
		else if (encoding.equalsIgnoreCase("O8859_4"))
			en = "iso-8859-4";
		else if (encoding.equalsIgnoreCase("8859_5"))
			en = "iso-8859-5";
		else if (encoding.equalsIgnoreCase("O8859_7"))
			en = "iso-8859-7";
		else if (encoding.equalsIgnoreCase("O8859_8"))
			en = "iso-8859-8";
		else if (encoding.equalsIgnoreCase("O8859_9"))
			en = "iso-8859-9";
		else if (encoding.equalsIgnoreCase("O8859_13"))
			en = "iso-8859-13";
		else if (encoding.equalsIgnoreCase("8859_15"))
			en = "iso-8859-15";
		else if (encoding.equalsIgnoreCase("thai620") || encoding.equalsIgnoreCase("57373"))
			en = "windows-874";
		else if (encoding.equalsIgnoreCase("932") || encoding.equalsIgnoreCase("sjis-s")
				|| encoding.equalsIgnoreCase("sjis")
				|| encoding.equalsIgnoreCase("57350")
				|| encoding.equalsIgnoreCase("Shift_JIS"))
			en = "Shift_JIS";
		else if (encoding.equalsIgnoreCase("EUC") || encoding.equalsIgnoreCase("57351")
				|| encoding.equalsIgnoreCase("57371")
				|| encoding.equalsIgnoreCase("usjis")
				|| encoding.equalsIgnoreCase("5050"))
			en = "euc-jp";
		else if (encoding.equalsIgnoreCase("ksc") || encoding.equalsIgnoreCase("57356"))
			en = "euc-kr";
		else if (encoding.equalsIgnoreCase("gb") || encoding.equalsIgnoreCase("57357"))
			en = "gb2312";
		else if (encoding.equalsIgnoreCase("Big5") || encoding.equalsIgnoreCase("57352")
				|| encoding.equalsIgnoreCase("57375")
				|| encoding.equalsIgnoreCase("euctw")
				|| encoding.equalsIgnoreCase("sbig5"))
			en = "Big5";
		else if (encoding.equalsIgnoreCase("koi-8") || encoding.equalsIgnoreCase("CSK")
				|| encoding.equalsIgnoreCase("mazovia"))
			en = "KOI8_R";
		else if (encoding.equalsIgnoreCase("420"))
			en = "IBM420";
		else if (encoding.equalsIgnoreCase("424"))
			en = "IBM424";
		else if (encoding.equalsIgnoreCase("Cp437") || encoding.equalsIgnoreCase("437"))
			en = "IBM437";
		else if (encoding.equalsIgnoreCase("Cp850") || encoding.equalsIgnoreCase("850")
				|| encoding.equalsIgnoreCase("PC-Latin-1"))
			en = "IBM850";
		else if (encoding.equalsIgnoreCase("Cp852") || encoding.equalsIgnoreCase("852")
				|| encoding.equalsIgnoreCase("PC-Latin-2"))
			en = "IBM852";
		else if (encoding.equalsIgnoreCase("Cp857") || encoding.equalsIgnoreCase("857"))
			en = "IBM857";
		else if (encoding.equalsIgnoreCase("860"))
			en = "IBM860";
		else if (encoding.equalsIgnoreCase("863"))
			en = "IBM863";
		else if (encoding.equalsIgnoreCase("864") || encoding.equalsIgnoreCase("Cp864"))
			en = "IBM864";
		else if (encoding.equalsIgnoreCase("865"))
			en = "IBM865";
		else if (encoding.equalsIgnoreCase("866"))
			en = "IBM866";
		else if (encoding.equalsIgnoreCase("869"))
			en = "IBM869";
		else if (encoding.equalsIgnoreCase("1026"))
			en = "IBM1026";
		else if (encoding.equalsIgnoreCase("1141"))
			en = "IBM01141";
		else if (encoding.equalsIgnoreCase("1142"))
			en = "IBM01142";
		else if (encoding.equalsIgnoreCase("1143"))
			en = "IBM01143";
		else if (encoding.equalsIgnoreCase("1144"))
			en = "IBM01144";
		else if (encoding.equalsIgnoreCase("1145"))
			en = "IBM01145";
		else if (encoding.equalsIgnoreCase("1146"))
			en = "IBM01146";
		else if (encoding.equalsIgnoreCase("1147"))
			en = "IBM01147";
		else if (encoding.equalsIgnoreCase("1148"))
			en = "IBM01148";
		else if (encoding.equalsIgnoreCase("1149"))
			en = "IBM01149";
		else if (encoding.equalsIgnoreCase("ISO-7-Danish")
				|| encoding.equalsIgnoreCase("646de"))
			en = "iso-8859-7";
		return en;
	}



}
