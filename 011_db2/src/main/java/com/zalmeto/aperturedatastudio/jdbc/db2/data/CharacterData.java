/*
 * Holds a character value in the inherited chars array and dataLength, filled by setObject,
 * populate or DRDA reads, and written back by writeParameterData. convertTo encodes the chars once
 * into encodeBuffer and caches the byte count in encodedLength, where -1 means no encoding is
 * held. Each path that replaces the chars resets it to -1. Calling convertTo before
 * writeParameterData makes the write send the encoded bytes; otherwise the raw chars go to the
 * column's data type writer.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.CharBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;

import java.sql.SQLException;

public class CharacterData extends CharBaseData implements DataValue {

	private static String footprint = "$Revision$";
	protected CharConverter encoder;
	/**
	 * Grows to fit the largest encoding so far and is reused across values.
	 */
	protected byte[] encodeBuffer;
	/**
	 * Byte count of the encoded chars in encodeBuffer, or -1 when none is held.
	 */
	protected int encodedLength;

	public CharacterData(BaseConnection connection, int sqlType) {
		super(connection, 53, sqlType);
		// Starts empty so the first convertTo allocates a buffer of the needed size.
		this.encodeBuffer = com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants.EMPTY_BYTES;
		this.reset();
	}

	private void reset() {
		this.encodedLength = -1;
	}

	@Override
	public void materialize() throws SQLException {
		this.encodedLength = -1;
	}

	@Override
	public final void setObject(int sqlType, Object value) throws SQLException {
		// Reset comes before the new value is stored, so the old encoding is never sent for it.
		this.reset();
		super.setObject(sqlType, value);
	}

	@Override
	public final void populate(BaseData source) throws SQLException {
		this.reset();
		super.populate(source);
	}

	@Override
	public void readRowData(DrdaRequest request, com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer buffer,
			ColumnDescriptor column) throws SQLException,
			com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException {
		this.reset();
		// readChars fills chars up to column.length and returns the count it stored.
		this.dataLength = column.dataType.readChars(buffer, column, this.chars, 0, column.length);
	}

	@Override
	public void readParameterData(DrdaRequest request, com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer buffer,
			ColumnDescriptor column) throws SQLException,
			com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException {
		this.reset();
		this.dataLength = column.dataType.readChars(buffer, column, this.chars, 0, column.length);
		// A parameter backed by another data object receives the chars read as a String.
		if (column.parameter.getData() != this) {
			column.parameter.setString(new String(this.chars, 0, this.dataLength));
		}

	}

	@Override
	public final void writeParameterData(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column)
			throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException {
		if (!DrdaDataType.writeBooleanFlag(writer, this.isNull)) {
			// An encoding left by convertTo is sent as bytes in chunks; without one the chars are
			// encoded by the column's writer.
			if (this.encodedLength != -1) {
				column.dataType.writeBytesChunked(request, writer, column, this.encodeBuffer, 0, this.encodedLength);
			} else {
				column.dataType.writeChars(request, writer, column, this.chars, 0, this.dataLength);
			}
		}

	}

	@Override
	public final int getLength() throws SQLException {
		return this.dataLength;
	}

	@Override
	public final int getStreamLength() throws SQLException {
		// Stays -1 until convertTo has encoded the current value.
		return this.encodedLength;
	}

	@Override
	public final int convertTo(CharConverter converter) throws SQLException {
		if (this.encodedLength == -1) {
			// Sizes for the worst case; for example, 100 chars at 3 bytes per char need 300 bytes.
			// The buffer only grows.
			if (this.encodeBuffer.length < this.dataLength * converter.maxBytesPerChar()) {
				this.encodeBuffer = new byte[this.dataLength * converter.maxBytesPerChar()];
			}

			try {
				// If encode throws, encodedLength stays -1 so the next call tries again; the
				// failure is rethrown as a SQLException through the connection.
				this.encodedLength = converter.encode(this.chars, 0, this.dataLength, this.encodeBuffer, 0);
			} catch (com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException e) {
				throw this.connection.implConnection.exceptions.wrap(e);
			}
		}

		return this.encodedLength;
	}

	@Override
	public final boolean canReset() {
		return false;
	}

	@Override
	public void setNull(boolean value) throws SQLException {
		if (value) {
			throw DrdaDataType.unsupportedConversion(this.getClass().toString(), "null");
		}
	}

	@Override
	public final String getString() throws SQLException {
		return new String(this.chars, 0, this.dataLength);
	}

	/** Accepts its own type code and the character code 1. */
	@Override
	public final boolean isCompatibleType(int otherType) {
		return otherType == this.type || otherType == 1;
	}
}
