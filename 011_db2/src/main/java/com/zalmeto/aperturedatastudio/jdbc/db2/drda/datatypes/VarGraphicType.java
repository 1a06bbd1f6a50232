/*
 * Encodes and decodes VARGRAPHIC values on the DRDA wire. Each value is a two-byte length prefix
 * followed by the data, and the prefix counts double-byte characters rather than bytes. Readers
 * double the prefix to get a byte count. Writers check against maxLength in characters, or twice
 * that in bytes, and halve byte counts when writing the prefix. Booleans, numbers and dates are
 * turned into text and sent through writeString, so they share its length check. writeDescriptor
 * may swap a column's data type for type 205 when a value is too long or of unknown length, and
 * then lets that type write the descriptor.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DoubleFormatter;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.CharacterData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.WriteExecuteCommand;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

public class VarGraphicType extends VarLengthType {
	private static String footprint = "$Revision$";
	/**
	 * Scratch space for DoubleFormatter. It starts as the shared default and is replaced in
	 * writeDouble by this instance's own 32-char array when the default is shorter.
	 */
	private char[] charBuffer = DrdaConstants.DEFAULT_CHAR_BUFFER;

	public VarGraphicType(final DrdaConnection session) {
		// The reported SQL type is java.sql.Types.VARCHAR (12) when the connection maps graphic
		// types to varchar, and NVARCHAR (-9) otherwise.
		super(session, (short) 56, 464,
				"VARGRAPHIC", session.mapGraphicToVarchar ? 12 : -9); //$NON-NLS-1$
		this.graphic = true;
		this.caseSensitive = true;
		this.signed = false;
		// The descriptor length sent for this type depends on whether the connection uses extended
		// graphic lengths. writeDescriptor writes it big-endian.
		if (this.session.useExtendedGraphicLength()) {
			this.descriptorLength = 16369;
		} else {
			this.descriptorLength = 16336;
		}
		// The limit is counted in characters; byte-oriented writers compare against twice this,
		// 32766 bytes.
		this.maxLength = 16383;
		// Values read are decoded with the graphic code page converter, and values sent go through
		// the graphic converter.
		this.inputConverter = this.session.graphicCodePageConverter;
		this.inputCodec = this.session.graphicCodePageConverter;
		this.outputConverter = this.session.graphicConverter;
		this.outputCodec = this.session.graphicConverter;
	}

	@Override
	public DataValue createValue(final ColumnDescriptor descriptor) {
		// The holder is sized by the column's declared precision.
		return new CharacterData(this.session.implConn.connection,
				descriptor.precision);
	}

	// graphic lengths are counted in double-byte characters
	@Override
	public final void skipValue(final DrdaBuffer buffer,
			final ColumnDescriptor descriptor) throws DrdaException,
			SQLException {
		// For example, a prefix of 5 means 5 characters, so 10 bytes are skipped.
		final int n = buffer.readShort() << 1;
		buffer.skipBytes(n);
	}

	@Override
	public final int readChars(final DrdaBuffer buffer,
			final ColumnDescriptor descriptor, final char[] array,
			final int n, final int n2) throws DrdaException, SQLException {
		// The prefix is doubled to the byte count that buffer.readChars decodes with the column's
		// converter into array from offset n; its result is returned unchanged.
		final int n3 = buffer.readShort() << 1;
		return buffer.readChars(array, n, n3, descriptor.converter);
	}

	@Override
	public final void writeChars(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final char[] s, final int n, final int realLength) throws DrdaException,
			SQLException {
		// Here realLength is a character count, so the limit is maxLength itself and the prefix is
		// written without shifting.
		if (realLength > this.maxLength) {
			throw this.createTruncationException();
		}
		drdaWriter.writeShort(realLength);
		drdaWriter.writeChars(s, n, realLength, this.outputCodec);
	}

	@Override
	public final String readString(final DrdaBuffer buffer,
			final ColumnDescriptor descriptor) throws DrdaException,
			SQLException {
		final int n = buffer.readShort() << 1;
		return buffer.readStringWithConverter(n, descriptor.converter);
	}

	@Override
	public final void writeString(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final String s) throws DrdaException, SQLException {
		// The prefix is the string's char count. It is checked before anything is written, so a
		// rejected value adds nothing to the writer.
		if (s.length() > this.maxLength) {
			throw this.createTruncationException();
		}
		drdaWriter.writeShort(s.length());
		drdaWriter.writeString(s, this.outputCodec);
	}

	@Override
	public final int readBytes(final DrdaBuffer buffer,
			final ColumnDescriptor descriptor, final byte[] array,
			final int realLength, final int n) throws DrdaException, SQLException {
		// Unlike readChars, this returns the byte count, twice the prefix, copied into array at
		// offset realLength.
		final int n2 = buffer.readShort() << 1;
		buffer.readBytes(array, realLength, n2);
		return n2;
	}

	@Override
	public final void writeBytes(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final byte[] array, final int n, final int realLength) throws DrdaException,
			SQLException {
		// realLength counts bytes, and up to 32766 are allowed. The prefix is the byte count
		// halved, so 20 bytes give a prefix of 10.
		if (realLength > this.maxLength << 1) {
			throw this.createTruncationException();
		}
		drdaWriter.writeShort(realLength >> 1);
		drdaWriter.writeBytes(array, n, realLength);
	}

	@Override
	public final void writeBytesChunked(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final byte[] array, final int n, final int realLength) throws DrdaException,
			SQLException {
		if (realLength > this.maxLength << 1) {
			throw this.createTruncationException();
		}
		drdaWriter.writeShort(realLength >> 1);
		drdaWriter.writeBytes(array, n, realLength);
	}

	@Override
	public final void writeStream(final DrdaRequest drdaRequest,
			final DrdaWriter session, final ColumnDescriptor columnDescriptor,
			final InputStream inputStream) throws SQLException, DrdaException {
		try {
			// Reserves room for the 2-byte prefix plus up to 32767 stream bytes, so reads can go
			// straight into the writer's buffer.
			session.ensureCapacity((this.maxLength << 1) + 3);
			if (inputStream.markSupported()) {
				// With an unbounded read limit, the mark stays valid however many bytes are read,
				// so the stream can be reset to its start.
				inputStream.mark(Integer.MAX_VALUE);
			}
			// Remembers where the prefix goes. A zero placeholder is written now and patched once
			// the real length is known.
			final int start = session.position;
			session.writeShort(0);
			// one byte past the limit, so that an oversized stream can be detected
			final int n = (this.maxLength << 1) + 1;
			int n2 = 0;
			int max;
			do {
				// Reads go straight into the writer's buffer, so position and dataLength are
				// advanced by hand after each read.
				max = inputStream.read(session.buffer, session.position,
						n - n2);
				if (max == -1) {
					break;
				}
				n2 += max;
				final DrdaWriter drdaWriter = session;
				drdaWriter.position += max;
				final DrdaWriter drdaWriter2 = session;
				drdaWriter2.dataLength += max;
			} while (n2 < n);
			// Reaching 32767 bytes proves the stream holds more than the 32766 allowed.
			if (n2 == n) {
				throw this.createTruncationException();
			}
			// go back and fill in the length placeholder
			session.position = start;
			// The prefix counts characters, so 300 bytes read give 150. Position is then moved
			// past the data already in the buffer.
			session.writeShort(n2 >> 1);
			final DrdaWriter drdaWriter3 = session;
			drdaWriter3.position += n2;
		} catch (IOException ex) {
			throw this.session.implConn.exceptions.wrapIOException(ex);
		}
	}

	@Override
	public void writeClobLob(final DrdaRequest drdaRequest,
			final DrdaWriter session, final ColumnDescriptor columnDescriptor,
			final BinaryBuffer binaryBuffer) throws SQLException,
			DrdaException {
		// n is a byte length, while the limit is in characters. So 32768 bytes (16384 characters)
		// are rejected and 32766 bytes pass.
		final int n = (int) binaryBuffer.length();
		if (n >> 1 > this.maxLength) {
			throw this.createTruncationException();
		}
		// Reserves space for the prefix and data at once, because copyTo writes into the raw
		// buffer. For the same reason, position and dataLength are advanced by hand afterwards.
		session.ensureCapacity(n + 2);
		session.writeShort(n >> 1);
		binaryBuffer.copyTo(0L, session.buffer, session.position,
				n);
		final DrdaWriter drdaWriter = session;
		drdaWriter.position += n;
		final DrdaWriter drdaWriter2 = session;
		drdaWriter2.dataLength += n;
	}

	@Override
	public void writeClobLobChunked(final DrdaRequest drdaRequest,
			final DrdaWriter session, final ColumnDescriptor columnDescriptor,
			final BinaryBuffer binaryBuffer) throws SQLException,
			DrdaException {
		// Same encoding as writeClobLob; the value is sent whole, not split.
		final int n = (int) binaryBuffer.length();
		if (n >> 1 > this.maxLength) {
			throw this.createTruncationException();
		}
		session.ensureCapacity(n + 2);
		session.writeShort(n >> 1);
		binaryBuffer.copyTo(0L, session.buffer, session.position,
				n);
		final DrdaWriter drdaWriter = session;
		drdaWriter.position += n;
		final DrdaWriter drdaWriter2 = session;
		drdaWriter2.dataLength += n;
	}

	@Override
	public final void writeLobLocator(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final DateValue dateValue) throws SQLException, DrdaException {
		// Sends only the first 10 characters of the value's text form.
		this.writeString(drdaRequest, drdaWriter, columnDescriptor,
				dateValue.toString().substring(0, 10));
	}

	@Override
	public final void writeLobLocatorAlt(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final DateValue dateValue) throws SQLException, DrdaException {
		// Sends the value's time text.
		this.writeString(drdaRequest, drdaWriter, columnDescriptor,
				dateValue.toTimeString());
	}

	@Override
	public final void writeLobHandle(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final DateValue dateValue) throws SQLException, DrdaException {
		// Sends the value's full text form.
		this.writeString(drdaRequest, drdaWriter, columnDescriptor,
				dateValue.toString());
	}

	@Override
	public final void writeBoolean(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final boolean b) throws SQLException, DrdaException {
		// A precision below 5 cannot hold "false", so a single letter is sent. Precision 4 gives
		// "t" or "f", and precision 5 gives "true" or "false".
		if (columnDescriptor.precision < 5) {
			this.writeString(drdaRequest, drdaWriter, columnDescriptor, b ? "t"
					: "f");
		} else {
			this.writeString(drdaRequest, drdaWriter, columnDescriptor,
					Boolean.toString(b));
		}
	}

	@Override
	public final void writeByte(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final byte b) throws SQLException, DrdaException {
		// This and the numeric writers below send the number as text, so the 16383-character check
		// applies to the text length, not the numeric range.
		this.writeString(drdaRequest, drdaWriter, columnDescriptor,
				Byte.toString(b));
	}

	@Override
	public final void writeShort(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final short n) throws SQLException, DrdaException {
		this.writeString(drdaRequest, drdaWriter, columnDescriptor,
				Short.toString(n));
	}

	@Override
	public final void writeInt(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final int n) throws SQLException, DrdaException {
		this.writeString(drdaRequest, drdaWriter, columnDescriptor,
				Integer.toString(n));
	}

	@Override
	public final void writeLong(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final long n) throws SQLException, DrdaException {
		this.writeString(drdaRequest, drdaWriter, columnDescriptor,
				Long.toString(n));
	}

	@Override
	public final void writeFloat(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final float n) throws SQLException, DrdaException {
		this.writeString(drdaRequest, drdaWriter, columnDescriptor,
				Float.toString(n));
	}

	@Override
	public final void writeDouble(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final double n) throws SQLException, DrdaException {
		// The connection chooses between Double.toString and DoubleFormatter. DoubleFormatter is
		// given a buffer of at least 32 chars.
		if (this.session.implConn.connection.useJavaDoubleFormat()) {
			this.writeString(drdaRequest, drdaWriter, columnDescriptor,
					Double.toString(n));
		} else {
			if (this.charBuffer.length < 32) {
				this.charBuffer = new char[32];
			}
			this.writeString(drdaRequest, drdaWriter, columnDescriptor,
					DoubleFormatter.format(n, this.charBuffer));
		}
	}

	@Override
	public final void writeBigDecimal(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final BigDecimal bigDecimal) throws SQLException, DrdaException {
		// BigDecimal.toString may use exponent notation such as 1E+10, and that text is sent as
		// is.
		this.writeString(drdaRequest, drdaWriter, columnDescriptor,
				bigDecimal.toString());
	}

	@Override
	public boolean writeDescriptor(final DrdaRequest drdaRequest,
			final ColumnDescriptor columnDescriptor, final DataValue dataVal, final byte[] array,
			final int n, final boolean b) throws DrdaException, SQLException {
		// The value's length is examined only when b is set and a non-null value is supplied, to
		// decide whether it still fits this type.
		if (b && dataVal != null && !dataVal.isNull()) {
			boolean b2 = false;
			// A stream length of -1 means the length is not known in advance.
			int array2 = dataVal.getStreamLength();
			if (array2 == -1) {
				// The value is converted with the output codec to learn its byte length. It goes
				// unmeasured, as a LOB, only when streams may be sent as blobs, the value can be
				// reset and the request is not a WriteExecuteCommand.
				if (!this.session.sendStreamAsBlob || !dataVal.canReset()
						|| drdaRequest instanceof WriteExecuteCommand) {
					array2 = dataVal.convertTo(this.outputCodec);
				} else {
					b2 = true;
				}
			}
			// values too long for VARGRAPHIC are sent as type 205 instead
			if (b2 || array2 > this.maxLength << 1) {
				// Switches the column to type 205, sets its metadata from that type's descriptor
				// length and the measured length, and delegates the descriptor to it. Returning
				// true tells the caller the type changed; a 40000-byte value takes this path
				// because it exceeds 32766.
				drdaRequest.hasLobColumns = true;
				columnDescriptor.dataType = drdaRequest.connectionState.getDataType(205);
				columnDescriptor.dataType.setMetadata(columnDescriptor,
						columnDescriptor.dataType.descriptorLength, 0, 0, array2);
				columnDescriptor.dataType.writeDescriptor(drdaRequest,
						columnDescriptor, dataVal, array, n, b);
				return true;
			}
		}
		// The three-byte descriptor holds the type code (plus one for a nullable column when null
		// indicators are used), then the descriptor length big-endian. For example, 16336 (0x3FD0)
		// gives the bytes 0x3F and 0xD0.
		array[n] = (byte) (columnDescriptor.dataType.typeCode + ((!this.noNullIndicator
				&& columnDescriptor.nullable) ? 1 : 0));
		array[n + 1] = (byte) (columnDescriptor.dataType.descriptorLength >> 8 & 0xFF);
		array[n + 2] = (byte) (columnDescriptor.dataType.descriptorLength & 0xFF);
		return false;
	}
}
