/*
 * Holds the raw bytes of a LOB locator and derives facts about it from fixed byte positions:
 * whether it is temporary, its encoding kind, charset id, charset form, chunk size and chunk
 * offset. Each derived value starts at -1 and is computed and cached on first request, so the
 * getters may be called in any order. writeTo and readFrom move the bytes and the derived values
 * through a NetOutput/NetInput in the same fixed order. freeTemporary sends a locator to the
 * server over the connection's session and waits for the reply.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.NetInput;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.NetOutput;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Request;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Response;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Session;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.CharsetInfo;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.LobBuffer;

import java.sql.SQLException;

public class OracleLOBLocator {
	private static String footprint = "$Revision$";

	/**
	 * Only the first dataLength bytes are the locator; with the (byte[], int, ...) constructor the
	 * array can be longer than that.
	 */
	private byte[] data;

	private int dataLength;

	/**
	 * When true, computeChunkSize leaves chunkSize at 0 once the charset test passes.
	 */
	private boolean skipChunkCheck;

	/**
	 * Set only when isValidLocator accepts the bytes, otherwise null; the copy constructor and
	 * copyFrom share this same instance rather than building a new one.
	 */
	public LobBuffer lobBuffer = null;

	/**
	 * When false, getEncoding, getCharsetId and getCsFormId return 0, and writeTo omits the three
	 * charset ints.
	 */
	private boolean hasCharsetInfo;

	private int encodingKind;

	private int charsetId;

	private int csFormId;

	/**
	 * Filled lazily by getConverter or getCsFormId, and only for ENCODING_KIND_4.
	 */
	CharsetInfo converter;

	private int chunkSize;

	/**
	 * Index in data of the marker byte that must be 1 before a chunk size is accepted; stays -1 if
	 * computeChunkSize returns before choosing a layout.
	 */
	private int chunkOffset;

	OracleImplConnection connection;

	static final int CHARSET_FLAG_INDEX = 6;

	/**
	 * The byte 0x80 as a signed value; isTemporary tests byte 7 for equality with it, so 0x80 with
	 * any other bit also set does not count.
	 */
	static final byte TEMP_FLAG_MASK = -128;

	static final int FLAG_INDEX_7 = 7;

	static final byte FLAG_MASK_64 = 0x40;

	static final int ENCODING_KIND_1 = 1;

	static final int ENCODING_KIND_2 = 2;

	static final int ENCODING_KIND_3 = 3;

	static final int ENCODING_KIND_4 = 4;

	/**
	 * Fields keep Java defaults (null, 0) instead of the -1 markers, so getChunkSize returns 0
	 * without computing until readFrom or copyFrom fills the object.
	 */
	OracleLOBLocator(OracleImplConnection a_conn) {
		connection = a_conn;
	}

	/**
	 * Copies only the first dataLength bytes into a new array; when the length is 0, data stays
	 * null.
	 */
	OracleLOBLocator(OracleLOBLocator a_locator) {
		dataLength = a_locator.dataLength;
		if (dataLength > 0) {
			data = new byte[dataLength];
			System.arraycopy(a_locator.data, 0, data, 0, dataLength);
		}
		connection = a_locator.connection;
		skipChunkCheck = a_locator.skipChunkCheck;
		hasCharsetInfo = a_locator.hasCharsetInfo;
		encodingKind = a_locator.encodingKind;
		charsetId = a_locator.charsetId;
		csFormId = a_locator.csFormId;
		chunkSize = a_locator.chunkSize;
		chunkOffset = a_locator.chunkOffset;
		lobBuffer = a_locator.lobBuffer;
	}

	/**
	 * With a_copy false, or an empty array, the caller's array is kept and later changes to it
	 * show through here.
	 */
	OracleLOBLocator(byte[] a_data, boolean a_copy, boolean a_hasCharsetInfo,
			boolean a_skipChunkCheck, OracleImplConnection a_conn) {
		dataLength = a_data.length;
		if (a_copy && dataLength > 0) {
			data = new byte[dataLength];
			System.arraycopy(a_data, 0, data, 0, dataLength);
		} else {
			data = a_data;
		}
		connection = a_conn;
		hasCharsetInfo = a_hasCharsetInfo;
		skipChunkCheck = a_skipChunkCheck;
		chunkSize = -1;
		chunkOffset = -1;
		encodingKind = -1;
		charsetId = -1;
		csFormId = -1;

		// Reads connection.serverVersion, so a_conn must be non-null; validity is judged on the
		// full array, not on a trimmed copy.
		if (isValidLocator(a_data, connection.serverVersion))
			lobBuffer = new LobBuffer(data, dataLength);
	}

	/**
	 * Keeps the caller's array without copying; isValidLocator checks the whole array, while
	 * LobBuffer and all other methods use only a_len bytes.
	 */
	OracleLOBLocator(byte[] a_data, int a_len, boolean a_hasCharsetInfo,
			boolean a_skipChunkCheck, OracleImplConnection a_conn) {
		data = a_data;
		dataLength = a_len;
		connection = a_conn;
		hasCharsetInfo = a_hasCharsetInfo;
		skipChunkCheck = a_skipChunkCheck;
		chunkSize = -1;
		chunkOffset = -1;
		encodingKind = -1;
		charsetId = -1;
		csFormId = -1;

		if (isValidLocator(a_data, connection.serverVersion))
			lobBuffer = new LobBuffer(data, dataLength);
	}

	/**
	 * Needs at least 8 bytes in data, or indexing byte 7 throws.
	 */
	public boolean isTemporary() {

		return data[FLAG_INDEX_7] == TEMP_FLAG_MASK;

	}

	/**
	 * getChunkSize and getChunkOffset may compute their values here; the write order must match
	 * readFrom exactly or the reader falls out of step.
	 */
	public void writeTo(NetOutput a_output) throws SQLException {
		a_output.writeInt(dataLength);
		a_output.writeBytes(data, 0, dataLength);
		a_output.writeInt(getChunkSize());
		a_output.writeInt(getChunkOffset());
		a_output.writeBoolean(hasCharsetInfo);
		if (hasCharsetInfo) {
			a_output.writeInt(getEncoding());
			a_output.writeInt(getCharsetId());
			a_output.writeInt(getCsFormId());
		}
	}

	/**
	 * The existing array is reused only when its length equals the incoming length; chunk values
	 * are taken as read, so no recomputation follows, and lobBuffer is left unchanged.
	 */
	public void readFrom(NetInput a_input) throws SQLException {
		dataLength = a_input.readInt();
		if (data == null || data.length != dataLength) {
			data = new byte[dataLength];
		}
		a_input.readBytes(data, 0, dataLength);
		chunkSize = a_input.readInt();
		chunkOffset = a_input.readInt();
		if (a_input.readBoolean()) {
			hasCharsetInfo = true;
			encodingKind = a_input.readInt();
			charsetId = a_input.readInt();
			csFormId = a_input.readInt();
		} else {
			hasCharsetInfo = false;
			encodingKind = -1;
			charsetId = -1;
			csFormId = -1;
		}
	}

	OracleLOBLocator copy() {
		return new OracleLOBLocator(this);
	}

	/**
	 * Unlike the copy constructor, a source with length 0 leaves this object's current data array
	 * in place while dataLength becomes 0.
	 */
	void copyFrom(OracleLOBLocator a_locator) {
		dataLength = a_locator.dataLength;
		if (dataLength > 0) {
			data = new byte[dataLength];
			System.arraycopy(a_locator.data, 0, data, 0, dataLength);
		}
		connection = a_locator.connection;
		skipChunkCheck = a_locator.skipChunkCheck;
		hasCharsetInfo = a_locator.hasCharsetInfo;
		encodingKind = a_locator.encodingKind;
		charsetId = a_locator.charsetId;
		csFormId = a_locator.csFormId;
		chunkSize = a_locator.chunkSize;
		chunkOffset = a_locator.chunkOffset;
		lobBuffer = a_locator.lobBuffer;
	}

	/**
	 * Resets the chunk values so the next getChunkSize recomputes them from the new bytes;
	 * dataLength is not changed.
	 */
	void setData(byte[] a_data) {
		data = a_data;
		chunkSize = -1;
		chunkOffset = -1;
	}

	byte[] getData() {
		return data;
	}

	int length() {
		return dataLength;
	}

	/**
	 * computeChunkSize sets chunkSize to 0 or more on every path, so the work runs at most once
	 * until setData resets it.
	 */
	int getChunkSize() {
		if (chunkSize == -1)
			computeChunkSize();
		return chunkSize;
	}

	/**
	 * Tests chunkSize, not chunkOffset, because chunkOffset can legitimately stay -1 after
	 * computation.
	 */
	int getChunkOffset() {
		if (chunkSize == -1)
			computeChunkSize();
		return chunkOffset;
	}

	/**
	 * Reads the encodingKind field directly, so it returns null until getEncoding has derived kind
	 * 4; the national converter is chosen when charsetId equals the connection's national charset
	 * id.
	 */
	public CharsetInfo getConverter() {
		if (converter == null && encodingKind == ENCODING_KIND_4) {
			if (charsetId == connection.nationalCharsetId) {
				converter = connection.session.nationalConverter;
			} else {
				converter = connection.session.databaseConverter;
			}
		}
		return converter;
	}

	/**
	 * @return the charsetId
	 */
	public int getCharsetId() {
		// Reads a big-endian 16-bit value, from bytes 20-21 when bit 0 of byte 7 is set and from
		// bytes 32-33 otherwise; for example 0x03, 0x68 gives 3*256+104 = 872.
		if (!hasCharsetInfo) {
			return 0;
		}
		if (charsetId == -1) {
			if ((data[FLAG_INDEX_7] & 1) == 1) {
				charsetId = ((data[20] & 0xFF) << 8) + (data[21] & 0xFF);
			} else {
				charsetId = ((data[32] & 0xFF) << 8) + (data[33] & 0xFF);
			}
		}
		return charsetId;
	}

	/**
	 * @param charsetId
	 *            the charsetId to set
	 */
	public void setCharsetId(int charsetId) {
		this.charsetId = charsetId;
	}

	/**
	 * @return the encoding
	 */
	public int getEncoding() {
		if (!hasCharsetInfo) {
			return 0;
		}
		if (encodingKind == -1) {
			// Masking with ~0x7F keeps only the high bit, so the result equals -128 exactly when
			// bit 0x80 of byte 6 is set; that case picks kind 1, 2 or 3 from the server version,
			// and a clear bit gives kind 4.
			if ((data[CHARSET_FLAG_INDEX] & ~0x7F) == TEMP_FLAG_MASK) {
				// For these two server versions the connection's lobCharsetFlags decides between
				// kinds 1 and 2; other versions below 1000000000 give kind 3, and the rest use bit
				// 0x40 of byte 7.
				if (connection.serverVersion == 801070000L) {
					if (connection.lobCharsetFlags == 0x100)
						encodingKind = ENCODING_KIND_1;
					else {
						encodingKind = ENCODING_KIND_2;
					}
				} else if (connection.serverVersion == 801060000L) {
					if (connection.lobCharsetFlags == 0x100)
						encodingKind = ENCODING_KIND_1;
					else {
						encodingKind = ENCODING_KIND_2;
					}
				} else if (connection.serverVersion < 1000000000L) {
					encodingKind = ENCODING_KIND_3;
				} else {
					if ((data[FLAG_INDEX_7] & FLAG_MASK_64) == FLAG_MASK_64) {
						encodingKind = ENCODING_KIND_1;
					} else {
						encodingKind = ENCODING_KIND_2;
					}
				}
			} else {
				encodingKind = ENCODING_KIND_4;
			}
		}
		return encodingKind;
	}

	/**
	 * @return the csFormId
	 */
	public int getCsFormId() {
		if (!hasCharsetInfo) {
			return 0;
		}
		if (csFormId == -1) {
			// Reads encodingKind and charsetId as fields, so if getEncoding has not run,
			// encodingKind is -1 and the result is 2; kind 4 takes the form from the chosen
			// converter and also caches that converter.
			if (encodingKind == ENCODING_KIND_4) {
				if (charsetId == connection.nationalCharsetId) {
					converter = connection.session.nationalConverter;
				} else {
					converter = connection.session.databaseConverter;
				}
				csFormId = converter.getCharsetForm();
			} else if (encodingKind == ENCODING_KIND_3) {
				csFormId = 3;
			} else {
				csFormId = 2;
			}
		}
		return csFormId;
	}
	
	

	/**
	 * Sets chunkSize to 0 first so every early return leaves a final value; a chunk size is
	 * accepted only when the marker byte is 1 and the 16-bit length equals the bytes after it.
	 * Example: a non-temporary 112-byte locator with data[101] = 1 and bytes 94-95 = 0x00, 0x0A
	 * gives 10 = 112-101-1, so chunkSize becomes 10.
	 */
	protected void computeChunkSize() {
		chunkSize = 0;

		// For kind 4 the charset must be the connection's database or national charset;
		// getCharsetId is called for its side effect of filling charsetId.
		if (getEncoding() == ENCODING_KIND_4) {
			getCharsetId();

			if (charsetId != connection.databaseCharsetId
					&& charsetId != connection.nationalCharsetId) {
				return;
			}
		}

		if (skipChunkCheck)
			return;

		if (dataLength <= 86) {
			return;
		}

		// position of the two length bytes inside the locator
		int lengthOffset;

		// For temporary locators byte 92 picks the layout: 33 stops, 0 puts the length at 93-94,
		// anything else at 94-95, and the marker follows the length.
		if (isTemporary()) {
			byte mediumVal;
			if (dataLength <= 92) {
				return;
			}
			mediumVal = (byte) (data[92]);
			if (mediumVal == 33) {
				return;
			}
			if (mediumVal == 0) {
				lengthOffset = 93;
			} else {
				lengthOffset = 94;
			}
			chunkOffset = lengthOffset + 2;
		} else {
			lengthOffset = 94;
			chunkOffset = 101;
		}

		if (dataLength <= chunkOffset || data[chunkOffset] != 1)
			return;

		int digitCnt;

		// The high byte is not masked, so a high byte of 0x80 or more gives a negative count that
		// can never match.
		digitCnt = (data[lengthOffset] << 8)
				+ (data[lengthOffset + 1] & 0x00FF);

		if (digitCnt != dataLength - chunkOffset - 1) {

			return;
		}
		chunkSize = digitCnt;

		return;
	}

	/**
	 * Needs at least 6 bytes; bit 0x04 of byte 5 rejects the locator, versions below 1100000000
	 * accept the rest, and newer versions also need bit 0x80 of byte 4.
	 */
	public static boolean isValidLocator(byte[] a_data, long a_version) {

		if (a_data == null || a_data.length < 6) {
			return false;
		}

		if ((a_data[5] & (byte) (0x04)) == (byte) (0x04)) {
			return false;
		} else if (a_version < 1100000000L) {
			return true;
		} else {
			if ((a_data[4] & 0x80) != 0x80) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Reuses the connection's shared request and response objects, so it must not interleave with
	 * another exchange on the same connection; an SQLException from sending or reading the reply
	 * is caught and dropped, so the method returns normally either way.
	 */
	public static void freeTemporary(byte[] locator,
			OracleImplConnection conn) {

		Net8Request request;
		Net8Response response;

		request = conn.getRequest();
		response = conn.getResponse();

		request.init(273,
				conn, locator, locator.length);
		Net8Session nSPTDAPacket = conn.NSPTDAPacket;
		try {
			nSPTDAPacket.write(request);
			nSPTDAPacket.flush();
			nSPTDAPacket.send();

			conn.readResponse(request, response);
		} catch (SQLException e) {
		}

	}
}
