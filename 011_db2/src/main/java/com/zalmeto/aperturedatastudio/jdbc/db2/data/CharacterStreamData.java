/*
 * Adapts the inherited character reader to the DRDA send path in one of two modes. convertTo reads
 * the whole reader once, encodes it in 8191-char chunks into a BinaryBuffer and drops the reader;
 * afterwards lengths and raw bytes come from that buffer. Otherwise readChars and readFromStream
 * pull chars on demand, tracking the reader position in charsRead and rewinding with mark and
 * reset. Once the buffer exists, char access is refused. Most other DataHolder accessors here
 * ignore their input or return fixed values.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseCharacterStreamData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.CursorReader;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;

import java.io.IOException;
import java.sql.SQLException;

public class CharacterStreamData extends BaseCharacterStreamData implements DataHolder {

	private static String footprint = "$Revision$";
	/**
	 * Position of the next char the reader will yield, used to decide between skipping forward and
	 * rewinding.
	 */
	private long charsRead = 0L;
	/**
	 * Chars counted by convertTo, or -1 before it has run.
	 */
	private long totalLength = -1L;
	/**
	 * Encoded bytes of the whole reader; non-null means the reader has been consumed.
	 */
	private BinaryBuffer charBuffer = null;
	/**
	 * bufOffset and bufCount mark the chars in charBuf not yet passed to the converter by
	 * readFromStream.
	 */
	private int bufOffset = 0;
	private int bufCount = 0;
	private char[] charBuf;
	private byte[] byteBuf;
	protected CharConverter encoder;
	/**
	 * Its exception helper wraps IOExceptions from the reader.
	 */
	private com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection errors;

	public CharacterStreamData(BaseConnection connection, CharConverter encoder) {
		this.charBuf = com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants.EMPTY_CHARS;
		this.byteBuf = com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants.EMPTY_BYTES;
		this.setConnection(connection);
		// The connection's implConnection must be a DB2ImplConnection or this cast throws.
		this.errors = ((DB2ImplConnection) connection.implConnection).drdaConnection;
		this.encoder = encoder;
	}

	@Override
	public void reset() {
		this.charsRead = 0L;
		this.bufCount = 0;
		this.bufOffset = 0;
		this.totalLength = -1L;
		this.charBuffer = null;
	}

	@Override
	public void materialize() throws SQLException {
		try {
			this.charsRead = 0L;
			this.bufCount = 0;
			this.bufOffset = 0;
			this.totalLength = -1L;
			// The reader is rewound only while no encoded buffer exists; after convertTo the
			// reader is gone and the buffer already holds the data.
			if (this.charBuffer == null) {
				this.reader.reset();
			}

		} catch (IOException e) {
			throw this.errors.exceptions.wrap(e);
		}
	}

	@Override
	public final void setObject(int sqlType, Object value) throws SQLException {
		this.reset();
		super.setObject(sqlType, value);
	}

	@Override
	public void populate(BaseData source) throws SQLException {
		this.reset();
		super.populate(source);
	}

	@Override
	public void readRowData(DrdaRequest request, com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer buffer,
			ColumnDescriptor column) throws SQLException,
			com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException {
		// A stream value cannot be filled from a row or parameter buffer, so both reads always
		// throw.
		throw column.dataType.createUnsupportedException();
	}

	@Override
	public void readParameterData(DrdaRequest request, com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer buffer,
			ColumnDescriptor column) throws SQLException,
			com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException {
		throw column.dataType.createUnsupportedException();
	}

	@Override
	public final void writeParameterData(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column)
			throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException {
		if (!DrdaDataType.writeBooleanFlag(writer, this.isNull)) {
			// LOB types take the whole holder; other types get the encoded bytes in chunks,
			// produced first with the column's output codec when not yet present.
			if (column.dataType.lobType) {
				column.dataType.writeValue(request, writer, column, this);
			} else if (this.charBuffer != null) {
				column.dataType.writeClobLobChunked(request, writer, column, this.charBuffer);
			} else {
				this.convertTo(column.dataType.outputCodec);
				column.dataType.writeClobLobChunked(request, writer, column, this.charBuffer);
			}
		}

	}

	@Override
	public final int getLength() throws SQLException {
		return (int) this.totalLength;
	}

	@Override
	public final int getStreamLength() throws SQLException {
		// Byte length of the encoded buffer, or -1 before convertTo.
		return this.charBuffer == null ? -1 : (int) this.charBuffer.length();
	}

	// Encodes the whole reader into the binary buffer and consumes the reader.
	@Override
	public final int convertTo(CharConverter converter) throws SQLException {
		if (this.charBuffer == null) {
			this.charBuffer = new BinaryBuffer();
			// Chars are read in 8191-char chunks; the byte buffer holds the worst case, e.g. 24573
			// bytes at 3 bytes per char.
			if (this.charBuf.length < 8191) {
				this.charBuf = new char[8191];
			}

			int byteBufSize = 8191 * converter.maxBytesPerChar();
			if (this.byteBuf.length < byteBufSize) {
				this.byteBuf = new byte[byteBufSize];
			}

			try {
				this.totalLength = 0L;

				while (true) {
					int read = this.reader.read(this.charBuf, 0, 8191);
					if (read == -1) {
						// At end of input the reader is released, so the chars can only be read
						// again from the buffer.
						this.reader = null;
						break;
					}

					this.totalLength += (long) read;
					int encoded = converter.encode(this.charBuf, 0, read, this.byteBuf, 0);
					this.charBuffer.write(this.byteBuf, 0, encoded);
				}
			} catch (Exception e) {
				// On any failure the partial buffer is discarded and the length set back to -1,
				// though the chars already read are gone from the reader.
				this.charBuffer = null;
				this.totalLength = -1L;
				throw this.connection.implConnection.exceptions.wrap(e);
			}
		}

		return (int) this.charBuffer.length();
	}

	@Override
	public void setNull(boolean value) throws SQLException {
		if (value) {
			throw DrdaDataType.unsupportedConversion(this.getClass().toString(), "null");
		}
	}

	/**
	 * These setters ignore their argument, and the matching getters return fixed values.
	 */
	@Override
	public final void setNull2(boolean value) {
	}

	@Override
	public final boolean isNull2() {
		return false;
	}

	@Override
	public final void setLongData(long length) {
	}

	@Override
	public final long getLongData() {
		// Encoded byte count once converted, else -1.
		return this.charBuffer != null ? this.charBuffer.length() : -1L;
	}

	@Override
	public final byte[] getByteArray() {
		return null;
	}

	@Override
	public final void setByteArray(byte[] bytes) {
	}

	@Override
	public final void setNullable(boolean nullable) {
	}

	@Override
	public final boolean isNullable() {
		return true;
	}

	@Override
	public final void setByteData(byte status) {
	}

	@Override
	public final byte getByteData() {
		return 0;
	}

	@Override
	public final BinaryBuffer getRawStream() {
		return this.charBuffer;
	}

	@Override
	public final void setRawStream(BinaryBuffer buffer) {
	}

	@Override
	public final CharBufferHolder getUnicodeStream() throws SQLException {
		throw DrdaDataType.internalError("getUnicodeStream is not supported on DB2DataCharacterStreamReader");
	}

	@Override
	public final void setUnicodeStream(CharBufferHolder holder) throws SQLException {
		throw DrdaDataType.internalError("setUnicodeStream is not supported on DB2DataCharacterStreamReader");
	}

	@Override
	public final CharConverter getDescriptor() {
		return this.encoder;
	}

	@Override
	public final void setDescriptor(CharConverter encoder) {
		this.encoder = encoder;
	}

	@Override
	public DataHolder getCopy() {
		// The copy gets only the connection and encoder; no read position, reader or encoded bytes
		// carry over.
		return new CharacterStreamData(this.connection, this.encoder);
	}

	@Override
	public void writeScaled(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column, short scale,
			int precision) throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException {
		column.dataType.writeValueWithLength(request, writer, column, this, scale, precision);
	}

	@Override
	public final int readBytes(long position, byte[] buffer, int offset, int length)
			throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException {
		// Encoded bytes can be read by position only after convertTo; before that the result is
		// -1.
		return this.charBuffer != null ? this.charBuffer.read(position, buffer, offset, length) : -1;
	}

	@Override
	public final void writeBytes(long position, byte[] buffer, int offset, int length)
			throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException {
	}

	@Override
	public final int readChars(long position, char[] buffer, int offset, int length)
			throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException {
		try {
			if (this.charBuffer != null) {
				throw DrdaDataType.internalError(
						"readChars not supported on instances that have already been transliterated.");
			}

			// Marking at the first read with the largest limit lets a later backward request
			// return to the start.
			if (this.charsRead == 0L && this.reader.markSupported()) {
				this.reader.mark(Integer.MAX_VALUE);
			}

			// For example, with charsRead at 100, position 150 skips 50 chars, while position 40
			// resets to the mark and skips 40.
			if (this.charsRead < position) {
				this.reader.skip(position - this.charsRead);
			} else if (this.charsRead != position) {
				this.reader.reset();
				this.reader.skip(position);
			}

			int read = this.reader.read(buffer, offset, length);
			if (read == -1) {
				return -1;
			} else {
				// Records where the reader now stands so the next call can read on without
				// skipping.
				this.charsRead = position + (long) read;
				return read;
			}
		} catch (IOException e) {
			throw this.connection.implConnection.exceptions.wrap(e);
		}
	}

	@Override
	public final void writeChars(long position, char[] buffer, int offset, int length)
			throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException {
	}

	@Override
	public final boolean canReset() {
		// Rewinding needs a reader that is still present and supports mark.
		return this.reader != null && this.reader.markSupported();
	}

	@Override
	public final boolean isCompatibleType(int otherType) {
		return otherType == this.type || otherType == 18;
	}

	@Override
	public void setLobLocator(CursorReader cursor) throws SQLException {
	}

	@Override
	public CursorReader getLobLocator() throws SQLException {
		return null;
	}

	@Override
	public void setBinary(byte[] bytes) {
	}

	@Override
	public byte[] getBinary() throws SQLException {
		return null;
	}

	@Override
	public void setChars(char[] chars, int length) throws SQLException {
	}

	@Override
	public char[] getChars() throws SQLException {
		return null;
	}

	@Override
	public int readFromStream(com.zalmeto.aperturedatastudio.jdbc.db2.util.ConverterState state, byte[] out,
			int offset, int length, boolean restart)
			throws com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException, SQLException {
		// A restart rewinds the reader to char 0 and discards buffered chars, so conversion begins
		// again from the start in a 32767-char buffer.
		if (restart) {
			if (this.charBuf.length < 32767) {
				this.charBuf = new char[32767];
			}

			if (this.charsRead != 0L) {
				try {
					this.reader.reset();
					this.charsRead = 0L;
				} catch (IOException e) {
					throw this.errors.exceptions.wrap(e);
				}
			}

			this.bufCount = 0;
		}

		// The buffer is refilled only once its chars are used up; at end of input convert is
		// called with its end flag so the state can finish, and -1 is returned.
		if (this.bufCount == 0) {
			this.bufOffset = 0;
			this.bufCount = this.readChars(this.charsRead, this.charBuf, this.bufOffset, 32767);
			if (this.bufCount == -1) {
				state.convert(null, 0, 0, null, 0, 0, true);
				return -1;
			}
		}

		// The converter may take only part of the window; for example, 1000 chars consumed from
		// 32767 leave bufOffset at 1000 and bufCount at 31767 for the next call.
		int written = state.convert(this.charBuf, this.bufOffset, this.bufCount, out, offset, length, false);
		int consumed = state.charsConsumed();
		this.bufCount -= consumed;
		this.bufOffset += consumed;
		return written;
	}

    /** A stream value has no null of another type. */
    @Override
    public void rejectOffset(int type) throws SQLException {
        // Throws for every type passed.
        throw DrdaDataType.unsupportedConversion(this.getClass().toString(), "null");
    }
}
