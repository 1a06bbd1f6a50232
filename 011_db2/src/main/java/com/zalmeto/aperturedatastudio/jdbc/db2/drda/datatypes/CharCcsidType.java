/*
 * Sends and receives fixed-length character column values over a DRDA connection. Most Java values
 * are turned into text and routed through writeString, which encodes them with the output codec
 * and pads with encoded blanks up to the column length. Reads always take exactly the column
 * length and decode it with the descriptor's converter. resolveType may swap in another data type
 * for binary data or some CCSIDs. writeDescriptor either hands the description to another type or
 * writes its own three bytes, and the padding buffer is built on first use and kept for the
 * instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.DoubleFormatter;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.CharacterData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.WriteExecuteCommand;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

public class CharCcsidType extends FixedLengthType {
	private static String footprint = "$Revision$";

	/**
	 * Starts as the shared DrdaConstants.blankChars array and is replaced by a private 32-char
	 * array the first time writeDouble takes the formatter path with a shorter array; later calls
	 * reuse it.
	 */
	private char[] doubleBuffer = DrdaConstants.blankChars;

	public CharCcsidType(DrdaConnection connection) {
		// The length limit depends on whether the session supports long fixed CHAR: 32765 if it
		// does, 254 if not. The default length equals that limit; input uses the server code page
		// converter and output the SBCS converter.
		super(connection, (short)48, 452, "CHAR", 1);
		this.fixedLength = true;
		this.variableLength = false;
		if (this.session.supportsLongFixedChar()) {
			this.maxLength = 32765;
		} else {
			this.maxLength = 254;
		}
		this.defaultLength = this.maxLength;
		this.inputCodecDefault = this.session.defaultSbcsConverter;
		this.inputCodec = this.session.serverCodePageConverter;
		this.outputCodecDefault = this.session.defaultSbcsConverter;
		this.outputCodec = this.session.sbcsConverter;
	}

	@Override
	protected void allocatePadding() {
		try {
			CharConverter converter = this.outputCodec;
			char[] empty = new char[this.maxLength];
			Arrays.fill(empty, ' ');
			this.paddingBuffer = converter.encode(empty, 0, this.maxLength);
		} catch (Exception e) {
			this.paddingBuffer = new byte[this.maxLength];
			Arrays.fill(this.paddingBuffer, (byte)32);
		}
	}

	@Override
	public DrdaDataType resolveType(boolean binary, int length, int ccsid) {
		// Binary data maps to type 38. CCSID 1200 maps to type 54, CCSIDs 1208 and 1386 map to
		// type 60, and every other CCSID keeps this type.
		if (binary) {
			return this.session.getDataType(38);
		} else {
			DrdaDataType mappedType;
			switch(ccsid) {
			case 1200:
				mappedType = this.session.getDataType(54);
				break;
			case 1208:
				mappedType = this.session.getDataType(60);
				break;
			case 1386:
				mappedType = this.session.getDataType(60);
				break;
			default:
				mappedType = this;
			}

			return mappedType;
		}
	}

	@Override
	public DataValue createValue(ColumnDescriptor colDesc) {
		// The value holder is sized to the column's declared length.
		return new CharacterData(this.session.implConn.connection, colDesc.length);
	}

	@Override
	public final String readString(DrdaBuffer drdaBuffer, ColumnDescriptor colDesc) throws DrdaException, SQLException {
		// Always consumes colDesc.length bytes and decodes them with the descriptor's converter,
		// not with this type's inputCodec.
		return drdaBuffer.readStringWithConverter(colDesc.length, colDesc.converter);
	}

	@Override
	public final void writeString(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, String val) throws DrdaException, SQLException {
		// The string is encoded and written before the length check, so on truncation its bytes
		// have already reached the writer. Example: a length-10 column and "abc" encoding to 3
		// bytes gives 7 padding bytes.
		int bytesWritten = writer.writeString(val, this.outputCodec);
		int paddingSize = colDesc.length - bytesWritten;
		if (paddingSize < 0) {
			throw this.createTruncationException();
		} else {
			if (paddingSize > 0) {
				if (this.paddingBuffer == null) {
					this.allocatePadding();
				}
				writer.writeBytes(this.paddingBuffer, 0, paddingSize);
			}

		}
	}

	@Override
	public final int readBytes(DrdaBuffer drdaBuffer, ColumnDescriptor colDesc, byte[] buffer, int start, int limit) throws DrdaException, SQLException {
		// Reads colDesc.length bytes into buffer at start whatever limit is, so the caller must
		// leave room for the full column.
		return drdaBuffer.readBytes(buffer, start, colDesc.length);
	}

	@Override
	public final void writeBytes(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, byte[] data, int start, int length) throws DrdaException, SQLException {
		// Raw bytes are checked against the column length before anything is written, then copied
		// without encoding and padded to the column length.
		if (length > colDesc.length) {
			throw this.createTruncationException();
		} else {
			writer.writeBytes(data, start, length);
			int paddingSize = colDesc.length - length;
			if (paddingSize > 0) {
				if (this.paddingBuffer == null) {
					this.allocatePadding();
				}
				writer.writeBytes(this.paddingBuffer, 0, paddingSize);
			}

		}
	}

	@Override
	public final int readChars(DrdaBuffer drdaBuffer, ColumnDescriptor colDesc, char[] buffer, int start, int limit) throws DrdaException, SQLException {
		return drdaBuffer.readChars(buffer, start, colDesc.length, colDesc.converter);
	}

	@Override
	public final void writeChars(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, char[] data, int start, int len) throws DrdaException, SQLException {
		// The check uses the character count, but padding is worked out from the number of encoded
		// bytes the writer reports.
		if (len > colDesc.length) {
			throw this.createTruncationException();
		} else {
			int bytesWritten = writer.writeChars(data, start, len, this.outputCodec);
			int paddingSize = colDesc.length - bytesWritten;
			if (paddingSize > 0) {
				if (this.paddingBuffer == null) {
					this.allocatePadding();
				}
				writer.writeBytes(this.paddingBuffer, 0, paddingSize);
			}

		}
	}

	@Override
	public final void writeLobLocator(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, DateValue value) throws SQLException, DrdaException {
		// Writes only the first ten characters of the value's string form; substring throws if
		// that form is shorter.
		String timeString = value.toString().substring(0, 10);
		this.writeString(drdaRequest, writer, colDesc, timeString);
	}

	@Override
	public final void writeLobLocatorAlt(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, DateValue value) throws SQLException, DrdaException {
		this.writeString(drdaRequest, writer, colDesc, value.toTimeString());
	}

	@Override
	public final void writeLobHandle(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, DateValue value) throws SQLException, DrdaException {
		this.writeString(drdaRequest, writer, colDesc, value.toString());
	}

	@Override
	public final void writeBoolean(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, boolean value) throws SQLException, DrdaException {
		// "false" needs five characters, so narrower columns get a single letter. Example: length
		// 4 and true writes "t" plus 3 padding bytes.
		if (colDesc.length < 5) {
			this.writeString(drdaRequest, writer, colDesc, value ? "t" : "f");
		} else {
			this.writeString(drdaRequest, writer, colDesc, Boolean.toString(value));
		}

	}

	@Override
	public final void writeByte(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, byte val) throws SQLException, DrdaException {
		this.writeString(drdaRequest, writer, colDesc, Byte.toString(val));
	}

	@Override
	public final void writeShort(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, short val) throws SQLException, DrdaException {
		this.writeString(drdaRequest, writer, colDesc, Short.toString(val));
	}

	@Override
	public final void writeInt(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, int val) throws SQLException, DrdaException {
		this.writeString(drdaRequest, writer, colDesc, Integer.toString(val));
	}

	@Override
	public final void writeLong(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, long val) throws SQLException, DrdaException {
		this.writeString(drdaRequest, writer, colDesc, Long.toString(val));
	}

	@Override
	public final void writeFloat(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, float val) throws SQLException, DrdaException {
		this.writeString(drdaRequest, writer, colDesc, Float.toString(val));
	}

	@Override
	public final void writeDouble(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, double value) throws SQLException, DrdaException {
		// A connection setting picks between Double.toString and DoubleFormatter, which writes
		// into the reused doubleBuffer.
		if (this.session.implConn.connection.useStandardDoubleFormat()) {
			this.writeString(drdaRequest, writer, colDesc, Double.toString(value));
		} else {
			if (this.doubleBuffer.length < 32) {
				this.doubleBuffer = new char[32];
			}

			this.writeString(drdaRequest, writer, colDesc, DoubleFormatter.format(value, this.doubleBuffer));
		}

	}

	@Override
	public final void writeBigDecimal(DrdaRequest drdaRequest, DrdaWriter writer, ColumnDescriptor colDesc, BigDecimal value) throws SQLException, DrdaException {
		// BigDecimal.toString may use exponent notation, for example "1E+3", and that text counts
		// toward the column length.
		String bigDecimalString = value.toString();
		this.writeString(drdaRequest, writer, colDesc, bigDecimalString);
	}

	@Override
	public final boolean writeDescriptor(DrdaRequest drdaRequest, ColumnDescriptor colDesc, DataValue value, byte[] buffer, int offset, boolean fix) throws DrdaException, SQLException {
		// Returns true when another type wrote the descriptor and false when this type wrote its
		// own three bytes. With fix false all checks are skipped and the fixed descriptor is
		// written.
		boolean fallback = false;
		if (fix) {
			if (this.session.describeAsVarying) {
				fallback = true;
			} else if (value != null && !value.isNull()) {
				int dataLength = value.getStreamLength();
				// A stream length of -1 means the length is not known in advance.
				if (dataLength == -1) {
					// unknown length: describe as a LOB type when streaming is allowed
					if (this.session.sendStreamAsBlob && value.canReset() && !(drdaRequest instanceof WriteExecuteCommand)) {
						colDesc.dataType = drdaRequest.connectionState.getDataType(203);
						colDesc.dataType.setMetadata(colDesc, colDesc.dataType.defaultLength, 0, 0, dataLength);
						colDesc.dataType.writeDescriptor(drdaRequest, colDesc, value, buffer, offset, fix);
						return true;
					}

					// If the LOB path is not taken, the value is converted with the output codec
					// to learn its length.
					dataLength = value.convertTo(this.outputCodec);
				}

				// Empty or oversized data cannot fit the fixed column. Example: 12 bytes into a
				// length-10 column falls back, and so do 0 bytes.
				if (dataLength < 1 || dataLength > colDesc.length) {
					fallback = true;
				}
			} else {
				fallback = true;
			}
		}

		if (fallback) {
			// The fallback type replaces colDesc.dataType for the rest of the request and writes
			// the descriptor itself.
			colDesc.dataType = drdaRequest.connectionState.getDataType(51);
			colDesc.dataType.writeDescriptor(drdaRequest, colDesc, value, buffer, offset, fix);
			return true;
		} else {
			// Byte 0 is the type code, raised by one for a nullable column unless bitData is set.
			// Bytes 1 and 2 hold the length, high byte first: 20 stores 0 and 20, 300 stores 1
			// and 44.
			buffer[offset] = (byte)(colDesc.dataType.typeCode + (!this.noNullIndicator && colDesc.nullable ? 1 : 0));
			buffer[offset + 1] = (byte)(colDesc.length >> 8);
			buffer[offset + 2] = (byte)colDesc.length;
			return false;
		}
	}
}
