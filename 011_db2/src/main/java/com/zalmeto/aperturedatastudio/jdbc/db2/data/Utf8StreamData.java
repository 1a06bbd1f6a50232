package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractLob;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/**
 * Stream data value that buffers its input stream and re-encodes it
 * between character encodings on demand.
 */
public class Utf8StreamData extends AbstractLob
	implements DataValue
{
	private static String footprint = "$Revision$";
	
	/**
	 * Null until convertTo buffers the stream. reset clears it again, and getStreamLength reports
	 * -1 while it is null.
	 */
	private BinaryBuffer	buffer = null;

	// By recording the session we avoid casting the connection every time.
	private DrdaConnection	session;
	/**
	 * These scratch arrays grow when a larger size is needed and are never shrunk, so they are
	 * reused across values.
	 */
	private byte[]			byteBuffer = DrdaConstants.DEFAULT_BYTES;
	private char[]			charBuffer = DrdaConstants.DEFAULT_CHARS;
	/**
	 * Counts characters decoded by convertTo. It is -1 after reset and on the raw copy path.
	 */
	private int 			totalLength;
	private CharConverter	converter;
	/**
	 * This is the encoding of the buffered bytes. It is null when nothing is buffered, and
	 * materialize reads it to convert back.
	 */
	private CharConverter	sourceConverter;

	/**
	 * Construct a stream data value for the given connection.
	 * @param connection Current connection.
	 */
	public Utf8StreamData(BaseConnection connection) {
		init(connection);
		// The connection's implConnection must be a DB2ImplConnection; any other class fails this
		// cast.
		session = ((DB2ImplConnection)connection.implConnection).drdaConnection;
		converter = session.sbcsConverter;
	}

	public void reset() {
		// Dropping the buffer makes the next convertTo read the input stream afresh.
		totalLength = -1;
        buffer = null;
		sourceConverter = null;
	}

	public void materialize() throws SQLException {

		try {	

		// With nothing buffered, the stream is rewound for another read, which needs mark support
		// (see canReset).
		if (buffer == null) {
			stream.reset();
		} 
		else if ((sourceConverter == null) || (sourceConverter == session.unicodeConverter)) {
		}
		else {
			//
			// Re-encode the buffered bytes from the source encoding into the
			// connection's default encoding. Put the converted bytes into a new buffer.
			//
			BinaryBuffer			newBuffer = new BinaryBuffer();
			long					readOffset = 0L;	// where we are in the source buffer
			long					writeOffset = 0L;	// where we are in the new buffer
			int         			bytesToRead;			// bytes to read from the source buffer
			int						bytesRead;			// bytes actually read from the source buffer
			int         			charCount;	
			int             		bytesSpaceNeeded;		// bytes produced by the conversion

			// The whole buffer is converted in one pass, so both scratch arrays are sized to its
			// full byte length.
			bytesToRead = (int) buffer.length();
			if ( charBuffer.length < bytesToRead ) { charBuffer = new char[ bytesToRead ]; }
			if ( byteBuffer.length < bytesToRead ) { byteBuffer = new byte[ bytesToRead ]; }
			bytesRead = buffer.read(readOffset, byteBuffer, 0, bytesToRead);
			charCount = sourceConverter.bytesToChars(	byteBuffer, 0, bytesRead, charBuffer, 0 );
			bytesSpaceNeeded = converter.charsToBytes(	charBuffer, 0, charCount, byteBuffer, 0 );

			newBuffer.write( writeOffset, byteBuffer, 0, bytesSpaceNeeded );

			//
			// All done. Remember the new buffer.
			//
			stream = newBuffer.getInputStream();
			// The new stream now holds the only copy of the data. Clearing buffer and
			// sourceConverter lets the next convertTo buffer it again.
			reset();
		}

		} catch (Exception t) { throw session.exceptions.toSQLException(t); }
	}

	public final void setValue(int idx, Object value)
		 throws SQLException
	{
		// Stale buffered bytes and length must not survive a new value.
		reset();
		super.setData(idx, value);
	}

	public void setData( BaseData value )
		 throws SQLException
	{
		// Same as setValue: clear buffered state before taking new data.
		reset();
		super.setBinding( value );
	}

	/* DataValue interface methods */

	/**
	 * Reading row data is not supported by this type.
	 * @param drdaRequest
	 * @param in_data
	 * @param derda
	 * @throws DrdaException 
	 */
	public void readRowData( final DrdaRequest drdaRequest, final DrdaBuffer in_data,
			final ColumnDescriptor derda	)
		throws SQLException, DrdaException
	{
		throw DrdaDataType.internalError( "readRowData not yet implemented on DB2DataUTF8InputStream" );
	} 

	/**
	 * Reading parameter data is not supported by this type.
	 * @param drdaRequest
	 * @param in_data
	 * @param parameter_info
	 * @throws DrdaException 
	 */
	public void readParameterData( final DrdaRequest drdaRequest, final DrdaBuffer in_data,
			final ColumnDescriptor parameter_info ) 
		throws SQLException, DrdaException
	{
		throw DrdaDataType.internalError( "readParameterData not yet implemented on DB2DataUTF8InputStream" );
	}

	public final void writeParameterData( final DrdaRequest pipe,
			final DrdaWriter data, final ColumnDescriptor derda	)
		throws SQLException	 , DrdaException{
		// Only a null value can be written.
		if (DrdaDataType.writeBooleanFlag(data, isNull)) { return; }
		// Reached only for a non-null value, after its indicator has been written.
		throw DrdaDataType.internalError( "writeParameterData not yet implemented on DB2DataUTF8InputStream" );
	}

	/**
	 * Return the number of characters counted during conversion, or -1.
	 */
	public final int getLength() throws SQLException { return totalLength; }

	/**
	 * Return the length of the buffered stream, or -1 if nothing is buffered.
	 */

	public final int getStreamLength() 
		 throws SQLException
	{
		if (buffer == null) { return -1; }
		return (int) buffer.length();
	}

	/**
	 * Buffer the input stream, converting it to the given encoding when that
	 * differs from the connection's default encoding. Once buffered, further
	 * calls return the buffered length.
	 * 
	 * @param sourceConverter Converter to encode the buffered data with.
	 * @return length of the data in the buffer.
	 */
	public final int convertTo( CharConverter sourceConverter ) 
		 throws SQLException
	{
		// Only the first call after reset reads the stream. Later calls return the buffered length
		// whatever converter they pass.
		if (buffer == null) {
		try { 

			this.sourceConverter = sourceConverter;
			buffer = new BinaryBuffer();
			
			// This is an identity comparison: the same converter object means the bytes are copied
			// unchanged.
			if ( sourceConverter != converter )
			{
				long					writeOffset = 0L;		// where we are in the new buffer
				int         			bytesRead;				// bytes actually read from the stream
				int         			charCount;	
				int						byteCount;
				int                 	byteCount2;

				if ( charBuffer.length < 8191 )
				{ charBuffer = new char[ 8191 ]; }
				// The output buffer must hold up to 8191 re-encoded characters, so 3 bytes per
				// character needs 24573 bytes.
				byteCount = 8191 * sourceConverter.maxBytesPerChar();
				if ( byteBuffer.length < byteCount ) { byteBuffer = new byte[ byteCount ]; }
				totalLength = 0;

				for (;;)
				{
					bytesRead = stream.read(
						byteBuffer, 0, 8191 );
					// -1 marks end of stream; a read of 0 bytes simply loops again.
					if (bytesRead == -1) { break; }
					charCount = converter.bytesToChars(	byteBuffer, 0, bytesRead, charBuffer, 0 );
					totalLength += charCount;
					byteCount2 = sourceConverter.charsToBytes(	charBuffer, 0, charCount, byteBuffer, 0 );

					buffer.write( writeOffset, byteBuffer, 0, byteCount2 );
					writeOffset += byteCount2;
				}
				// The stream is consumed, so canReset now returns false and the buffer is the only
				// source.
				stream = null;
			}
			else
			{
				buffer.write( 0L, stream );
				stream = null;
				// Characters are not counted when bytes are copied raw.
				totalLength = -1;
				return (int) buffer.length();
			}

		} catch (Exception t) { throw connection.implConnection.exceptions.toSQLException(t); }
		} 

		return (int) buffer.length();
	}

    /**
     * Returns true if the input stream is present and supports mark and reset.
     */
	public final boolean canReset() {
		return stream != null && stream.markSupported();
	}

	/**
     * Null values are not supported by this type.
     * 
     * @param null1 Contains true if this is a NULL data value
	 */
	public void setNull(boolean null1)  throws SQLException
	{
		// False is accepted with no effect.
		if (null1) throw DrdaDataType.unsupportedConversion("UTF8InputStream","null");
	}

	/**
	 * Check if the given type is this value's type or type 16.
	 * 
	 * @param java_type_to_check
	 *            type to check against.
	 * @return true if this data value is compatible with the type.
	 */
	public final boolean isCompatibleType(int java_type_to_check)
	{
		// Type 16 is accepted in addition to this value's own type.
		return (java_type_to_check == type) || (java_type_to_check == 16);
	}
}
