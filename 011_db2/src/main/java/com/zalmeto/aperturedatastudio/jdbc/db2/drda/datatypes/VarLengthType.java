/*
 * Supplies the default wire encoding for variable-length types whose two-byte length prefix is the
 * byte count itself. It covers bounded writes of byte arrays, input streams and binary buffers,
 * skipping of values, and the three-byte parameter descriptor. Each writer checks the length
 * against maxLength before writing, then emits the prefix and the payload. The stream writer
 * reserves the prefix first and patches it after reading. Subclasses such as VarGraphicType
 * override these methods where the prefix counts other units.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * VarLengthType is the base class for variable length string types
 */
public abstract class VarLengthType extends DrdaDataType {
	private static String footprint = "$Revision$";

	public VarLengthType(final DrdaConnection session, final short drdaType,
			final int jdbcType, final String jdbcName, final int sqlType) {
		super(session, drdaType, jdbcType, jdbcName, sqlType);
		// Marks every type built on this class as variable length.
		this.variableLength = true;
	}

	@Override
	public void writeBytesChunked(final DrdaRequest drdaRequest,
			final DrdaWriter drdaWriter, final ColumnDescriptor columnDescriptor,
			final byte[] array, final int n, final int realLength) throws DrdaException,
			SQLException {
		// Each byte counts as one unit, so both the limit check and the prefix use realLength
		// directly.
		if (realLength > this.maxLength) {
			throw this.createTruncationException();
		}
		drdaWriter.writeShort(realLength);
		drdaWriter.writeBytes(array, n, realLength);
	}

	@Override
	public void writeStream(final DrdaRequest drdaRequest,
			final DrdaWriter session, final ColumnDescriptor columnDescriptor,
			final InputStream inputStream) throws SQLException, DrdaException {
		try {
			// Reserves room for the 2-byte prefix and up to maxLength + 1 bytes, which are read
			// straight into the writer's buffer.
			session.ensureCapacity(this.maxLength + 3);
			if (inputStream.markSupported()) {
				// An unbounded read limit keeps the mark valid whatever amount is read, so the
				// stream can be reset to its start.
				inputStream.mark(Integer.MAX_VALUE);
			}
			// Remembers the prefix slot; a zero placeholder is written now and overwritten once
			// the length is known.
			final int start = session.position;
			session.writeShort(0);
			// one byte past the limit, so that an oversized stream can be detected
			final int n = this.maxLength + 1;
			int n2 = 0;
			int read;
			do {
				// Data lands in the raw buffer, so position and dataLength are advanced by hand
				// after each read.
				read = inputStream.read(session.buffer,
						session.position, n - n2);
				if (read == -1) {
					break;
				}
				n2 += read;
				final DrdaWriter drdaWriter = session;
				drdaWriter.position += read;
				final DrdaWriter drdaWriter2 = session;
				drdaWriter2.dataLength += read;
			} while (n2 < n);
			// With a maxLength of 100, reading stops at 101 bytes, and reaching 101 means the
			// stream is too long.
			if (n2 == n) {
				throw this.createTruncationException();
			}
			// go back and fill in the length placeholder
			session.position = start;
			// The prefix is the plain byte count, and position then moves past the data already in
			// place.
			session.writeShort(n2);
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
		// The whole buffer must fit within maxLength. copyTo fills the raw buffer, so capacity for
		// the prefix and data is reserved first and position and dataLength are advanced by hand.
		final int n = (int) binaryBuffer.length();
		if (n > this.maxLength) {
			throw this.createTruncationException();
		}
		session.ensureCapacity(n + 2);
		session.writeShort(n);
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
		// Same as writeClobLob; the value is written whole, not split.
		final int n = (int) binaryBuffer.length();
		if (n > this.maxLength) {
			throw this.createTruncationException();
		}
		session.ensureCapacity(n + 2);
		session.writeShort(n);
		binaryBuffer.copyTo(0L, session.buffer, session.position,
				n);
		final DrdaWriter drdaWriter = session;
		drdaWriter.position += n;
		final DrdaWriter drdaWriter2 = session;
		drdaWriter2.dataLength += n;
	}

	@Override
	public void skipValue(final DrdaBuffer buffer,
			final ColumnDescriptor descriptor) throws DrdaException,
			SQLException {
		// The 2-byte prefix gives the number of bytes to skip.
		buffer.skipBytes(buffer.readShort());
	}

	@Override
	public boolean writeDescriptor(final DrdaRequest drdaRequest,
			final ColumnDescriptor columnDescriptor, final DataValue dataVal, final byte[] array,
			final int n, final boolean b) throws DrdaException, SQLException {
		// Writes the type code, plus one for a nullable column when null indicators are used, then
		// the descriptor length as high byte and low byte. Returning false means the type is
		// unchanged.
		array[n] = (byte) (columnDescriptor.dataType.typeCode + ((!this.noNullIndicator
				&& columnDescriptor.nullable) ? 1 : 0));
		array[n + 1] = (byte) (columnDescriptor.dataType.descriptorLength >> 8 & 0xFF);
		array[n + 2] = (byte) (columnDescriptor.dataType.descriptorLength & 0xFF);
		return false;
	}
}
