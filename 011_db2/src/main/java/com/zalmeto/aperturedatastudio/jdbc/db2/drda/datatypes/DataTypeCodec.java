/*
 * Declares the contract a per-type codec fulfils to move column values between Java values and
 * DRDA data: reads take a DrdaBuffer and a ColumnDescriptor, and writes add the DrdaRequest and a
 * DrdaWriter. Whole values go through readValue and writeValue on a DataHolder, while typed pairs
 * cover strings, char and byte ranges, numbers and booleans. Large values have stream, reader and
 * buffer writers, plus handle and locator read/write methods. Null-indicator and descriptor output
 * is built into a byte array the caller supplies, not written through a DrdaWriter. The interface
 * fixes no call order; that rests with implementations and their callers.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.DateValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Interface implemented by all data type descriptors. This defines a set
 * of standard operations that must be supported by all server types.
 */
public interface DataTypeCodec
{
	/**
	 * Interface fields are implicitly public static final, so every implementing class inherits
	 * this constant under the same name.
	 */
	public static final String revision = "$Revision$"; 
	
	/**
	 * Fills the supplied DataHolder rather than returning a value, and unlike the typed readers it
	 * also receives the DrdaRequest.
	 */
	public void readValue(DrdaRequest req, DrdaBuffer dr, ColumnDescriptor cd, DataHolder data) throws SQLException, DrdaException;  
	public void writeValue(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, DataHolder data) throws SQLException, DrdaException;
	/**
	 * Takes the same inputs as writeValue plus a short min and an int extra, whose effect is set
	 * by each implementation.
	 */
	public void writeValueWithLength(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, DataHolder data, short min, int extra) throws SQLException, DrdaException;
	
	/**
	 * Stream writers come in plain and Chunked forms, and nothing in this interface chooses
	 * between them, so the caller decides which one a column gets.
	 */
	public void writeStream(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, InputStream stream) throws SQLException, DrdaException;
	public void writeStreamChunked(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, InputStream stream) throws SQLException, DrdaException;
	/**
	 * The buffered LOB writers take already-filled holders rather than streams, and only the
	 * BinaryBuffer form has a Chunked variant.
	 */
	public void writeBinaryLob(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, CharBufferHolder buffer) throws SQLException, DrdaException;
	public void writeClobLob(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, BinaryBuffer buffer) throws SQLException, DrdaException;
	public void writeClobLobChunked(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, BinaryBuffer buffer) throws SQLException, DrdaException;
	/**
	 * A Reader has a single writer with no Chunked form.
	 */
	public void writeReader(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, Reader stream) throws SQLException, DrdaException;
			
	/**
	 * Handles and locators travel as DateValue in both directions; DateType uses this read/write
	 * pair to carry the column's date.
	 */
	public DateValue readLobHandle(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeLobHandle(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, DateValue handle) throws SQLException, DrdaException;
	/**
	 * Besides the plain locator pair, readLobHandleAlt and writeLobLocatorAlt give a second read
	 * and write path, and all of these carry a DateValue.
	 */
	public DateValue readLobLocator(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeLobLocator(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, DateValue handle) throws SQLException, DrdaException;
	public DateValue readLobHandleAlt(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeLobLocatorAlt(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, DateValue handle) throws SQLException, DrdaException;
	
	public String readString(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeString(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, String val) throws SQLException, DrdaException;
	/**
	 * The caller owns dest and chooses offset and length; the int result is defined by each
	 * implementation, and readBytes follows the same shape for bytes.
	 */
	public int readChars(DrdaBuffer dr, ColumnDescriptor cd, char[] dest, int offset, int length) throws SQLException, DrdaException;
	public void writeChars(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, char[] val, int offset, int length) throws SQLException, DrdaException;
	public int readBytes(DrdaBuffer dr, ColumnDescriptor cd, byte[] dest, int offset, int length) throws SQLException, DrdaException;
	public void writeBytes(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, byte[] val, int offset, int length) throws SQLException, DrdaException;

	/**
	 * Each numeric and boolean type has a matching read/write pair; the readers take no
	 * DrdaRequest, so decoding can depend only on the buffer and the column descriptor.
	 */
	public BigDecimal readBigDecimal(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeBigDecimal(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, BigDecimal val) throws SQLException, DrdaException;		  
	public double readDouble(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeDouble(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, double val) throws SQLException, DrdaException;		  
	public float readFloat(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeFloat(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, float val) throws SQLException, DrdaException;		  
	public long readLong(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeLong(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, long val) throws SQLException, DrdaException;		  
	public int readInt(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeInt(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, int val) throws SQLException, DrdaException;		  
	public short readShort(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeShort(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, short val) throws SQLException, DrdaException;		  
	public byte readByte(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeByte(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, byte val) throws SQLException, DrdaException;		  
	public boolean readBoolean(DrdaBuffer dr, ColumnDescriptor cd) throws SQLException, DrdaException;
	public void writeBoolean(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, boolean val) throws SQLException, DrdaException;		  
	
	/**
	 * Has the same parameters as readBytes, and the Chunked byte writer below mirrors writeBytes.
	 */
	public int readBytesCount(DrdaBuffer dr, ColumnDescriptor cd, byte[] dest, int offset, int length) throws DrdaException, SQLException;
	public void writeBytesChunked(DrdaRequest req, DrdaWriter dw, ColumnDescriptor cd, byte[] val, int offset, int length) throws DrdaException, SQLException;
	/**
	 * Returns nothing and takes no destination, so a caller can pass over a column without
	 * producing its value.
	 */
	public void skipValue(DrdaBuffer dr, ColumnDescriptor cd) throws DrdaException, SQLException;			
	
	/**
	 * Has no DrdaWriter parameter, so its output can only go to temp at offset or through req;
	 * temp must have room from offset onward for whatever the implementation writes.
	 */
	public void writeNullIndicator(DrdaRequest req, ColumnDescriptor cd, byte[] temp, int offset) throws DrdaException, SQLException;
	/**
	 * Fills descriptor bytes in temp at offset. A true result means the codec replaced cd.dataType
	 * and let the new type write the descriptor, as DbClobType does when a value fits the type
	 * from getDataType(57).
	 */
	public boolean writeDescriptor(DrdaRequest req, ColumnDescriptor cd, DataValue dataValue, byte[] temp, int offset, boolean write) throws DrdaException, SQLException;
}
