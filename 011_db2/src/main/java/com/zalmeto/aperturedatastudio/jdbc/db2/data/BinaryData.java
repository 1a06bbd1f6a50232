/*
 * Holds a binary column or parameter value as a byte array and a length, filled by setBytes or by
 * reading a DRDA row or parameter buffer, and sent out by writeParameterData. Each path that
 * changes the bytes first clears the cached value, so no conversion of older bytes is returned.
 * Length, stream length and converted length all equal the byte count, since binary data needs no
 * character encoding.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BinaryBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;

import java.sql.SQLException;

public class BinaryData extends BinaryBaseData implements DataValue {

	private static String footprint = "$Revision$";

	public BinaryData(BaseConnection connection, int sqlType) {
		super(connection, 52, sqlType);
	}

	@Override
	public void materialize() throws SQLException {
	}

	@Override
	public final void setBytes(byte[] bytes) throws SQLException {
		// Drops any value derived from the earlier bytes before the new ones are stored.
		this.hasCachedValue = false;
		this.cachedValue = null;
		if (bytes == null) {
			this.isNull = true;
			this.data = null;
			this.dataLength = 0;
		} else {
			this.isNull = false;
			// The caller's array is kept by reference, so later changes to it show in this value.
			this.data = bytes;
			this.dataLength = this.data.length;
		}

	}

	@Override
	public void readRowData(DrdaRequest request, com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer buffer,
			ColumnDescriptor column) throws SQLException,
			com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException {
		this.hasCachedValue = false;
		this.cachedValue = null;
		// readBytes fills data from offset 0, up to column.length bytes, and returns the count it
		// stored.
		this.dataLength = column.dataType.readBytes(buffer, column, this.data, 0, column.length);
	}

	@Override
	public void readParameterData(DrdaRequest request, com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer buffer,
			ColumnDescriptor column) throws SQLException,
			com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException {
		this.hasCachedValue = false;
		this.cachedValue = null;
		this.dataLength = column.dataType.readBytes(buffer, column, this.data, 0, column.length);
		// When the parameter holds another data object, the bytes are handed to it, trimmed first
		// if the array is longer than what was read; for example, 6 bytes read into a 10-byte
		// array give a new 6-byte copy.
		if (column.parameter.getData() != this) {
			byte[] bytes = this.data;
			if (bytes.length != this.dataLength) {
				bytes = new byte[this.dataLength];
				System.arraycopy(this.data, 0, bytes, 0, this.dataLength);
			}

			column.parameter.setBytes(bytes, this.type);
		}

	}

	@Override
	public final void writeParameterData(DrdaRequest request, DrdaWriter writer, ColumnDescriptor column)
			throws SQLException, com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException {
		// Value bytes follow only when writeBooleanFlag, given the null state, returns false.
		if (!DrdaDataType.writeBooleanFlag(writer, this.isNull)) {
			column.dataType.writeBytes(request, writer, column, this.data, 0, this.dataLength);
		}

	}

	@Override
	public final int getLength() throws SQLException {
		return this.dataLength;
	}

	@Override
	public final int getStreamLength() throws SQLException {
		return this.dataLength;
	}

	@Override
	public final int convertTo(CharConverter converter) throws SQLException {
		// The converter is ignored and the byte count is returned unchanged.
		return this.dataLength;
	}

	@Override
	public final boolean canReset() {
		return false;
	}

	@Override
	public void setNull(boolean value) throws SQLException {
		// Only a request to make the value null is refused; false does nothing.
		if (value) {
			throw DrdaDataType.unsupportedConversion(this.getClass().toString(), "null");
		}
	}

	@Override
	public final boolean isCompatibleType(int otherType) {
		return otherType == this.type || otherType == 2;
	}
}
