package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplBlob;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BlobAdapter;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ClobStream;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ProtocolReader;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ProtocolWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.CursorReader;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConverterState;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.zip.Checksum;

/**
 * This class holds the data value of type BLOB.
 */
public class BlobData extends BaseData implements DataHolder {

    /** The revision number for this class */
    private static String footprint = "$Revision$";

    /** The DRDA connection that owns this BlobData object. */
    protected DrdaConnection       drdaSession;
    /** The length of this LOB in bytes. */
    protected long          length;
    /** Eight-byte value sent with every stream request; null when there is none. */
    protected byte[]        checksum;
    /** The current position. */
    protected long          position = 1;
    /**
     * The storage mode associated with this BLOB: 1 = inline bytes, 2 = stream,
     * 3 = fetched on demand, 0 = not yet set.
     */
    protected byte          storageMode;
    /** In-memory data values. If this field is null, then the data is non-inline. */
    protected byte[]        inlineData;
    /** A reusable buffer for reading the data. */
    protected byte[]        scratchBuffer;
    /** Non-inline data values. If this field is null, then the data is inline. */
    protected BinaryBuffer  lobStore;
    /** Reader used to exchange LOB data with the server. */
    protected CursorReader  streamWriter;
    /** True if this BaseData object has been modified. */
    protected boolean       modified = false;
    /** True if this BaseData object can have a null value. The default is true. */
    protected boolean       valid = true;
    /** A JDBC Blob object. */
    protected DB2ImplBlob blobHandle;
    /** Has this BlobData object ever handed out a Blob object that represents its own data? */
    protected boolean       fresh = true;
    /** Whether getStream wraps the returned stream. */
    protected boolean       wrapStreams = true;
    /** An external Blob object that this object is masquerading as. */
    private Blob            externalBlob;
    /** Copy of the last value passed to setBytes. */
    private byte[]          checksumCopy;


    /**
     * Creates a BLOB data holder.
     * 
     * @param source The connection this value belongs to.
     * @param drdaSession The DRDA connection that owns the results of this query.
     */
    public BlobData(BaseConnection source, DrdaConnection drdaSession) {
        // 67 is the type code that populate requires of its source and that isCompatibleType
        // accepts.
        type = 67;
        this.drdaSession = drdaSession;
        setConnection(source);
    }

    @Override
    public void reset() {
        // -1 marks the length as unknown. resetForWrite takes it from the buffer size after the
        // next fetch.
        length = -1;
        checksum = null;
        position = 1;
        storageMode = 0;
        inlineData = null;
        modified = false;
        valid = true;
        blobHandle = null;
        externalBlob = null;
        fresh = true;
        // The buffer is kept and emptied for reuse. A failure to truncate is ignored, so reset
        // never throws.
        if (lobStore != null) {
            try {
                lobStore.truncate();
            } catch (DrdaException e) {
            }
        }
    }

    @Override
    public void materialize() throws SQLException {}

    /**
     * Set the value of the BaseData object. A null 'value' makes this object null.
     * 
     * @param kind type of value to set
     * @param value the value to set on this object
     */
    @Override
    public void setData( int kind, Object value) throws SQLException {
        if ( value == null ) {
            setNull( true );
        } else {
            isNull = false;
            switch( kind )
            {
                // Kind 2 is a byte array held inline. The caller's array is kept, not copied, so
                // later changes to it show through.
                case 2:
                    byte [] bytesValue = (byte [])value;
                    storageMode = 1;
                    setLongData( bytesValue.length );
                    setBinary( bytesValue );
                    break;
                // Kind 19 is the Blob kind, which isCompatibleType also accepts.
                case 19:
                    //
                    // A locator may have a cached value. In that case we copy that
                    // value locally.
                    //
                    if ( value instanceof DB2ImplBlob ) {
                        DB2ImplBlob valueBlob = (DB2ImplBlob) value;
                        byte[] cachedValue = valueBlob.getCachedBytes();
                        if ( cachedValue != null )
                        {
                            //
                            // Copy over the cached value into this BlobData.
                            //
                            storageMode = 1;
                            setLongData( valueBlob.getCachedLength() );
                            setBinary( cachedValue );
                        }
                        else
                        {
                            //
                            // Brand new locator. Reach through to get its raw stream.
                            //
                            storageMode = 2;
                            setRawStream( valueBlob.getRawStream() );
                        }
                    }
                    // Any other Blob is kept as it is and read when this parameter is written.
                    else if ( value instanceof Blob ) {
                        // reset clears any earlier data, so the external Blob is the only value
                        // held. writeParameterData reads it through its binary stream.
                        reset();
                        externalBlob = (Blob) value;
                    }
                    break;
                default:
                    // Blob streams
                    if ( value instanceof BinaryBuffer )
                    {
                        storageMode = 2;
                        setRawStream( (BinaryBuffer) value );
                    }
                    else
                    {
                        throw new SQLException
                                ("It is a development-time error to call " +
                                        "'setData' on this BaseData object.", "HY000");
                    }
                    break;
            }
        }
    }

    /**
     * Populate this data object with the data values from another data object.
     * 
     * @param source the BaseData containing the column definition
     */
    @Override
    public void populate(BaseData source) throws SQLException {
        super.populate(source);
        if ( !isNull) {

            if (source.getType() != 67) {
                throw new SQLException("It is a development-time error to call " +
                        "'populate' on this BaseData object.", "HY000");
            }
            BlobData orig = (BlobData) source;

            // The inline array, the stream buffer and the stream reader are shared with the
            // source, not copied, so both holders see the same bytes.
            storageMode = orig.storageMode;
            length = orig.length;
            inlineData = orig.inlineData;
            lobStore = orig.lobStore;
            if (orig.checksum == null ) checksum = null;
            else {
                // Only the checksum is copied, and only its first 8 bytes, so the source array
                // must hold at least 8.
                checksum = new byte[8];
                System.arraycopy(orig.checksum, 0, checksum, 0, 8);
            }
            modified = orig.modified;
            valid = orig.valid;
            streamWriter = orig.streamWriter;
            // Clearing the handle makes getBlob create a new one for this holder instead of
            // reusing the source's.
            blobHandle = null;
        }
    }

    /**
     * Write this object out to a ProtocolWriter object.
     * 
     * @param writer The ProtocolWriter to write to.
     */
    @Override
    public void write(ProtocolWriter writer) throws SQLException {

        writer.writeBoolean(isNull);
        if ( !isNull )
        {
            // write out the storage mode
            if ( storageMode == 1 )
            {
                writer.writeByte((byte) 1);
            } else {
                writer.writeByte((byte) 2);
            }

            // write out the length that we will follow with
            writer.writeLong(length);

            // write out the data, depending on the storage mode
            if ( storageMode == 1 )
            {
                // Only length bytes are written, because readFrom may reuse an inline array that
                // is longer than the value.
                writer.writeBytes(inlineData, 0, (int) length);
            } else {
                // Mode 3 data is fetched from the server first when nothing is buffered yet.
                if (storageMode == 3 &&
                        (lobStore == null || lobStore.size() == 0))
                    resetForWrite(); // fetch the data first
                writer.writeStream(lobStore.getInputStream(), false);
            }
        }
    }

    /**
     * Read the contents of a ProtocolReader object into this object.
     * 
     * @param reader The ProtocolReader read to read from.
     */
    @Override
    public void read(ProtocolReader reader) throws SQLException {
        isNull = reader.readBoolean();
        blobHandle = null;
        if (isNull) {
            inlineData = null;
            length = 0;
        } else {
            storageMode = reader.readByte();
            length = reader.readLong();
            if (storageMode == 1) {
                // An existing array is reused when it is large enough, so inlineData.length can
                // exceed length. Every read therefore goes by length.
                if (inlineData == null || inlineData.length < length) {
                    inlineData = new byte[(int) length];
                }
                reader.readBytes(inlineData, 0, (int) length);
            } else {
                // The stream is copied into a local buffer, so the value is no longer fetched on
                // demand and is marked as mode 2.
                storageMode = 2;
                try {
                    if (lobStore == null) {
                        lobStore = new BinaryBuffer();
                    } else {
                        lobStore.truncate();
                    }
                    lobStore.write(0, reader.readStream());
                } catch (Exception e) {
                    throw drdaSession.exceptions.toSQLException(e);
                }
            }
        }
        // The value has changed, so any cached conversion is dropped.
        hasCachedValue = false;
        cachedValue = null; 
    }

    /**
     * Determines whether this object is a LOB locator.
     * 
     * @return Always true.
     */
    public boolean isLocator() {
        return true;
    }

    /**
     * Returns the data held by this object as a stream.
     * 
     * @param jdbcCharLength The length limit for the wrapped stream, or -1 for none.
     * @param handle The client JDBC connection associated with this BlobData.
     * @param exceptionFactory Used to construct exceptions.
     * @param displayable Not used here.
     * @return An InputStream representing the data held by this holder.
     */
    @Override
    public InputStream getBinaryStream(int jdbcCharLength,
                                 BaseConnection handle,
                                 BaseExceptions exceptionFactory,
                                 boolean displayable) throws SQLException {

        if ( isNull ) { return null; }

        InputStream returnValue;

        if ( storageMode == 1 )
        {
            returnValue = new ByteArrayInputStream( inlineData, 0, (int) length );
        }
        else
        {
            // Fetch the first portion of the LOB if we haven't already
            if (storageMode == 3 &&
                    (lobStore == null || lobStore.size() == 0))
                resetForWrite();

            // A stream-mode value with no buffer reads as an empty stream, not null.
            if ( lobStore == null ) {
                return new ByteArrayInputStream( DrdaConstants.EMPTY_BYTES );
            }

            returnValue = lobStore.getInputStream();
        }

        if ( wrapStreams )
        {
            // Wrap the stream in an appropriate transcoder
            returnValue = new ClobStream
                    (
                            returnValue,
                            -1L,
                            handle, exceptionFactory
                    );
            if ( jdbcCharLength != -1 ) {
                ((ClobStream)returnValue).limit = jdbcCharLength;
            }
        }

        return returnValue;
    }

    /**
     * Returns the data held by this object as a byte array.
     * 
     * @param jdbcCharLength The maximum number of bytes, or -1 for all.
     * @param converter Not used here.
     * @param exceptionFactory The factory for building SQLExceptions.
     * @return The bytes of this value.
     */
    @Override
    public byte[] getBytes(int jdbcCharLength,
                           CharConverter converter,
                           BaseExceptions exceptionFactory) throws SQLException {
        if ( isNull ) { return null; }

        // Make sure the data has been fetched.
        if (storageMode == 3 &&
                (lobStore == null || lobStore.size() == 0))
            resetForWrite();

        // Example: with length 10, a jdbcCharLength of 4 gives 4 bytes, while -1 or any value of
        // 10 or more gives all 10.
        long maxLength = ( jdbcCharLength != -1 ) && ( jdbcCharLength < length ) ?
                jdbcCharLength : length;
        // Java arrays are indexed by int, so a value over Integer.MAX_VALUE bytes cannot be
        // returned as one array and raises error 6024.
        if ( maxLength > Integer.MAX_VALUE ) { throw exceptionFactory.create(6024); }

        byte[]  returnValue = new byte[ (int) maxLength ];
        // A zero-length result returns before touching the data, so an empty value needs neither
        // inline bytes nor a buffer.
        if (maxLength == 0 ) {
            return returnValue;
        }

        if (storageMode == 1 )
        {
            System.arraycopy( inlineData, 0, returnValue, 0, (int) maxLength );
        }
        else
        {
            try {
                lobStore.read(0, returnValue, 0, (int) maxLength );
            } catch ( DrdaException se ) { throw exceptionFactory.toSQLException( se ); }
        }

        return returnValue;
    }

    /**
     * Returns the data held by this object as a string.
     * 
     * @param jdbcCharLength The maximum string-length by which to constrain the return value.
     */
    @Override
    public String getString(int jdbcCharLength, BaseExceptions exceptionFactory) throws SQLException {
        if ( isNull ) { return null; }

        // Make sure the data has been fetched, so that the length is known.
        if (storageMode == 3 &&
                (lobStore == null || lobStore.size() == 0))
            resetForWrite();

        // Same limit rule as getBytes: -1, or a limit above length, gives the whole value.
        long maxLength = ( jdbcCharLength != -1 ) && ( jdbcCharLength <= length ) ?
                jdbcCharLength : length;

        if ( maxLength > Integer.MAX_VALUE ) { throw exceptionFactory.create(6024); }
        if ( maxLength == 0 ) { return ""; }

        if ( storageMode == 1 )
        {
            return DrdaConstants.bytesToString( inlineData, 0, (int) maxLength );
        }
        else
        {
            // Fetch the first portion of the LOB if we haven't already
            if (storageMode == 3 &&
                    (lobStore == null || lobStore.size() == 0))
                resetForWrite();

            try {
                byte[] byteValue;
                // Values up to 1048576 bytes (1 MiB) reuse the scratch buffer. Larger ones get a
                // one-off array, so the holder does not keep a huge buffer alive.
                if ( maxLength <= 1048576L )
                {
                    byteValue = getScratchBuffer( (int) maxLength );
                }
                else { byteValue = new byte[ (int) maxLength ]; }

                lobStore.read(0, byteValue, 0, (int) maxLength );

                return DrdaConstants.bytesToString( byteValue, 0, (int) maxLength );
            } catch ( DrdaException se ) { throw exceptionFactory.toSQLException( se ); }
        }
    }

    /**
     * Returns the Blob of this value.
     * 
     * @return An appropriate representation of this Blob.
     */
    @Override
    public Object getObject() throws SQLException {
        // An external Blob set through setValue is returned as it is.
        if ( isNull ) { return null; }
        else if ( externalBlob != null ) { return externalBlob; }

        if ( blobHandle == null ) {
            blobHandle = new DB2ImplBlob( drdaSession.implConn, this );
        }

        // Records that a Blob referring to this holder is out, so getEmptyHolder will no longer
        // reset this holder.
        fresh = false;

        return blobHandle;
    }

    /**
     * Returns a JDBC Blob wrapping this value.
     * 
     * @return An appropriate representation of this Blob.
     */
    @Override
    public Blob getBlob( BaseConnection handle, BaseExceptions exceptionFactory ) throws SQLException {
        if ( isNull ) { return null; }

        if ( blobHandle == null ) { getObject(); }

        // Each call wraps the same handle in a new adapter.
        return new BlobAdapter( blobHandle, handle, exceptionFactory );
    }

    /**
     * Sets the inline bytes and the length of this value.
     * 
     * @param value the new bytes.
     */
    public final void setBytes2( byte[] value ) throws SQLException {
        isNull = false;
        setBinary( value );
        // The length is set after setBinary and is taken from the array itself.
        length = value.length;
    }

    /**
     * Feeds the LOB data into the given checksum.
     * 
     * @param internalDataChecksum the checksum to update
     * @return the checksum value, or clientCharCount if this value is null or reading fails
     */
    @Override
    public long checksum
            ( ColumnInfo column, Checksum internalDataChecksum, long clientCharCount )
    {
        if ( isNull ) { return clientCharCount; }

        try {
            if ( storageMode != 1 )
            {
                // The data is fed to the checksum 16383 bytes at a time until readBytes returns -1
                // at the end. The scratch buffer may be longer than that, so the count is always
                // passed explicitly.
                byte[]  scratch = getScratchBuffer( 16383 );
                long       offset = 0;
                int        actualCount;

                while ( (
                        actualCount = readBytes( offset, scratch, 0, 16383 ) ) !=
                        -1 )
                {
                    internalDataChecksum.update( scratch, 0, actualCount );
                    offset += actualCount;
                }
            } else {
                internalDataChecksum.update( inlineData, 0, (int) length );
            }
            // Any failure, including a read error partway through, returns clientCharCount
            // instead. The checksum may already hold part of the data.
            return internalDataChecksum.getValue();
        } catch (Exception e) {
            // just return the count if there is any trouble
            return clientCharCount;
        }
    }

    /**
     * Sets the modified flag.
     */
    @Override
    public final void setNull2( boolean value ) {
        modified = value;
    }

    /**
     * Returns the modified flag.
     */
    @Override
    public final boolean isNull2() {
        return modified;
    }

    /**
     * Always false.
     */
    @Override
    public final boolean canReset() { return false; }

    /**
     * Returns this holder emptied, or a new empty holder with the same storage
     * mode if a Blob handed out may still refer to this one.
     */
    @Override
    public DataHolder getCopy() {
        // While no Blob has been handed out, this holder can be emptied and reused. Otherwise a
        // handed-out Blob may still read this holder, so a new empty holder with the same storage
        // mode is returned and this one is left intact.
        if ( fresh ) {
            reset();
            return this;
        }
        BlobData copy = new BlobData( getConnection(), drdaSession );
        copy.reset();
        copy.storageMode = storageMode;
        return copy;
    }

    @Override
    public void readRowData( DrdaRequest request, DrdaBuffer reader, ColumnDescriptor column )
            throws SQLException, DrdaException {
        column.dataType.readValue( request, reader, column, this );
    }

    @Override
    public void readParameterData( DrdaRequest request, DrdaBuffer reader, ColumnDescriptor column )
            throws SQLException, DrdaException {
        column.dataType.readValue( request, reader, column, this );
    }

    /**
     * Write out a parameter. An external Blob is sent through its binary stream.
     */
    @Override
    public final void writeParameterData(
            DrdaRequest request,
            DrdaWriter writer,
            ColumnDescriptor column )
            throws SQLException, DrdaException {
        // The null flag is written first. The value follows only when writeBooleanFlag returns
        // false.
        if ( !DrdaDataType.writeBooleanFlag( writer, isNull ) ) {
            if ( externalBlob != null ) {
                // An external Blob is read at write time through its binary stream, which is
                // wrapped in a stream holder.
                StreamLobLocator streamData = new StreamLobLocator( connection );
                streamData.setData( type, externalBlob.getBinaryStream() );
                column.dataType.writeValue( request, writer, column, streamData );
            } else {
                column.dataType.writeValue( request, writer, column, this );
            }
        }
    }

    /**
     * Sets the length.
     */
    @Override
    public final void setLongData( long value ) {
        length = value;
    }

    /**
     * Returns the length.
     */
    @Override
    public final long getLongData() {
        return length;
    }

    /**
     * Sets the inline bytes; a non-null value drops the stream.
     */
    @Override
    public final void setBinary( byte[] value ) {
        // Inline bytes and the stream are kept mutually exclusive. A null value leaves the stream
        // in place.
        inlineData = value;
        if (inlineData != null) { lobStore = null; }
    }

    /**
     * Returns the inline bytes, or null if the data is held in a stream.
     */
    @Override
    public byte[] getBinary() throws SQLException {
        return inlineData;
    }

    /**
     * Returns the stream holding the data.
     */
    @Override
    public final BinaryBuffer getRawStream() { return lobStore; }

    /**
     * Sets the stream holding the data; a non-null value takes over the length
     * and drops the inline bytes.
     */
    @Override
    public final void setRawStream( BinaryBuffer value ) {
        lobStore = value;
        // A null stream leaves the length and the inline bytes unchanged.
        if (lobStore != null) {
            length = lobStore.size();
            inlineData = null;
        }
    }

    /**
     * Throws an exception, since a BLOB doesn't implement the CharBufferHolder method.
     */
    @Override
    public final CharBufferHolder getUnicodeStream()
            throws SQLException
    {
        throw DrdaDataType.unsupportedConversion( "BLOB", "charBuffer" );
    }

    /**
     * Throws an exception, since a BLOB doesn't implement the CharBufferHolder method.
     * 
     * @param value Ignored.
     */
    @Override
    public final void setUnicodeStream(CharBufferHolder value  ) throws SQLException {
        throw DrdaDataType.unsupportedConversion( "BLOB", "charBuffer" );
    }

    /**
     * Returns the value set by setBytes.
     */
    @Override
    public final byte[] getByteArray() { return checksum; }

    /**
     * Sets the value sent with stream requests and keeps a copy of it.
     */
    @Override
    public final void setByteArray( byte[] value ) {
        // The same array is stored in both fields. Neither is a copy of the caller's array.
        checksum = value;
        checksumCopy = checksum;
    }

    public byte[] getChecksumCopy() {
        return checksumCopy;
    }

    /**
     * Sets whether this object can have a null value.
     */
    @Override
    public final void setNullable( boolean value ) {
        valid = value;
    }

    @Override
    public final boolean isNullable() { return valid; }

    /**
     * Sets the storage mode.
     */
    @Override
    public final void setByteData( byte value ) {
        storageMode = value;
    }

    @Override
    public final byte getByteData() { return storageMode; }

    /* ------------- ColumnDescriptor methods ------------- */

    /**
     * Get the number of bytes in the data value of this BaseData.
     */
    @Override
    public final int getLength() throws SQLException {
        // The length is cast to int, so after reset this returns -1.
        return (int) length;
    }

    /**
     * Get the length we should use when cycling through this BaseData's
     * data manually.
     */
    @Override
    public final int getStreamLength() throws SQLException {
        return (int) length;
    }

    /**
     * Get the length this BaseData takes when converted to the specified CharacterEncoding.
     * 
     * @param charDescriptor The encoding to convert to
     * 
     * @return the length in bytes.
     */
    @Override
    public final int convertTo(CharConverter charDescriptor) throws SQLException
    {
        return (int) length;
    }

    /*
     * NULL this BaseData object. If 'isNull' is false, then leave the current
     * setting. 
     */
    @Override
    public void setNull( boolean isNull ) throws SQLException
    {
        if ( isNull ) {
            this.isNull = true;
        }
    }

    /*
     * Always throws.
     */
    @Override
    public void rejectOffset( int offset ) throws SQLException
    {
        throw DrdaDataType.unsupportedConversion(this.getClass().toString(), "null" );
    }

    /**
     * Get the CharConverter associated with converting this BaseData to/from
     * a byte[] rep.
     */
    @Override
    public final CharConverter getDescriptor() { return null; }

    /**
     * Set the CharConverter associated with converting this BaseData to/from
     * a byte[] rep.
     */
    @Override
    public final void setDescriptor( CharConverter value ) { }

    /**
     * Read bytes from the inline data or the stream.
     * 
     * @param address The position to read from.
     * @param bytes An array to read into.
     * @param offset An offset into the byte array.
     * @param requestedCount The number of bytes to read.
     * @return The number of bytes read, or -1 at the end of the data.
     */
    @Override
    public final int readBytes
    ( long address, byte[] bytes, int offset, int requestedCount )
            throws DrdaException, SQLException
    {
        // Inline data takes precedence over the stream when both are set.
        if ( inlineData != null )
        {
            if ( address >= length )     { return -1; }
            // Example: with length 10, address 8 and a request for 5 copy 2 bytes, while address
            // 10 returns -1.
            if ( requestedCount > (length - address) )
            { requestedCount = (int) (length - address); }

            System.arraycopy( inlineData, (int) address, bytes, offset, requestedCount );

            return requestedCount;
        }
        else if ( lobStore != null )
        {
            // For stream data, an address at or past the buffer size returns -1. Otherwise the
            // buffer decides how many bytes come back.
            if ( address >= lobStore.size() ) { return -1; }

            return lobStore.read( address, bytes, offset, requestedCount );
        }
        else { return -1; }
    }

    /**
     * Write bytes into the stream, dropping the inline data.
     * 
     * @param address Position in the data value to write to.
     * @param bytes The bytes to write.
     * @param offset An offset into the byte array.
     * @param requestedCount A number of bytes to write.
     */
    @Override
    public final void writeBytes
    ( long address, byte[] bytes, int offset, int requestedCount )
            throws DrdaException, SQLException
    {
        // Writing always goes to the stream, so any inline bytes are dropped.
        inlineData = null;

        if ( lobStore == null ) { lobStore = new BinaryBuffer(); }

        lobStore.write( address, bytes, offset, requestedCount );
        // The length follows the buffer size after each write.
        length = lobStore.size();
    }

    /**
     * Not supported for BLOBs; always throws.
     */
    @Override
    public final int readChars
    ( long address, char[] charch, int offset, int requestedCount )
            throws DrdaException, SQLException
    {
        throw DrdaDataType.unsupportedConversion
                ( "BLOB", "char[]" );
    }

    /**
     * Not supported for BLOBs; always throws.
     */
    @Override
    public final void writeChars
    ( long address, char[] charch, int offset, int requestedCount )
            throws DrdaException, SQLException
    {
        throw DrdaDataType.unsupportedConversion
                ( "BLOB", "char[]" );
    }

    @Override
    public void writeScaled( DrdaRequest request, DrdaWriter writer, ColumnDescriptor column,
                                    short flag, int size )
            throws SQLException, DrdaException {
        column.dataType.writeValueWithLength( request, writer, column, this, flag, size );
    }

    /*
     * Not used for BLOB values.
     */
    @Override
    public void setChars( char []buffer, int length ) throws SQLException {}

    /*
     * Not used for BLOB values.
     */
    @Override
    public char [] getChars() throws SQLException
    {
        return null;
    }

    /**
     * Send the checksum value to the server, if there is one.
     * 
     * @throws SQLException
     */
    public void flushChecksum() throws SQLException
    {
        // Nothing is sent when no checksum has been set.
        if ( checksum == null ) { return; }

        try {
            streamWriter.writeLobData( checksum, 0L, true, false );
        } catch (DrdaException se) {
            throw drdaSession.exceptions.toSQLException( se );
        }
        
        // The reply is read with no target array and a count of zero.
        streamWriter.readLobBytes( this, false, false, null, null, 0, 0 );
    }

    /**
     * Read a chunk of the remote LOB.
     * 
     * @param targetPosition The position to read from.
     * @param newBytes A byte array to read into.
     * @param offset An offset into the byte array.
     * @param requestedCount The number of bytes requested.
     * @return The number of bytes read.
     */
    public long writeChunk( long targetPosition, byte[] newBytes, int offset, int requestedCount )
            throws SQLException
    {
        try {
            // Positions are 1-based, and position is the next byte the server stream will return.
            // A target behind it cannot be reached by skipping forward, so the skip is counted
            // from the start of the LOB and the request carries the reuseChecksum flag.
            boolean   reuseChecksum = targetPosition < position;

            // a position before the current one is counted from the beginning
            long offsetAmount;
            if ( reuseChecksum )
            {
                offsetAmount = targetPosition - 1;
            }
            else
            {
                offsetAmount = targetPosition - position;
            }
            // Example going forward: position 1 and target 101 give a skip of 100 and position
            // 101, and reading 200 bytes then moves position to 301. A target equal to position
            // needs no skip request. A target of 1 behind a later position gives offsetAmount 0,
            // so the flag goes with the data request instead.
            if ( offsetAmount != 0 )
            {
                streamWriter.requestLobSegment( this, offsetAmount, reuseChecksum );
                // The flag has already gone out with the skip request, so the data request that
                // follows is sent without it.
                reuseChecksum = false;
            }
            position = targetPosition;
            streamWriter.writeLobData( checksum, requestedCount, false, reuseChecksum );
        } catch (DrdaException se) {
            throw drdaSession.implConn.exceptions.toSQLException( se );
        }
        
        int actualCount = streamWriter.readLobBytes
                ( this, false, false, newBytes, null, offset, requestedCount );
        // position moves by the count the server returned, which may be less than requestedCount.
        position += actualCount;

        return actualCount;
    }

    /**
     * Fetch this locator-based LOB again from its beginning.
     */
    public void resetForWrite() throws SQLException
    {
        // Only a value with a checksum set is fetched. Without one this does nothing.
        if ( checksum == null ) { return; }

        // Once reads have moved past the start, the position goes back to 1 and the buffer is
        // emptied, so the fetch fills a clean buffer.
        if ( position > 1 )
        {
            position = 1;
            try {
                if ( lobStore != null ) { lobStore.truncate(); }
            } catch (DrdaException se) {
                throw drdaSession.exceptions.toSQLException( se );
            }
        }

        streamWriter.fetchLobChunk( this, 0L, false, false );

        // A length of -1, which is unknown as left by reset, is taken from what the fetch
        // buffered.
        if ( length == -1 ) { length = lobStore.size(); }

        modified = false;
    }

    /**
     * Obtain a scratch buffer of the supplied size. If the current scratch buffer
     * is not large enough, then allocate a new large one and hang on
     * to that one for future use.
     * 
     * @param size The size of the requested buffer.
     * @return A byte array at least the requested size.
     */
    public byte[] getScratchBuffer( int size ) {
        // The buffer only grows and may be longer than size, so callers must pass explicit counts.
        if (scratchBuffer == null || scratchBuffer.length < size) {
            scratchBuffer = new byte[size];
        }
        return scratchBuffer;
    }

    /**
     * Not implemented for BLOB values; always throws.
     */
    @Override
    public int readFromStream( ConverterState state, byte[] targetBuffer,
                               int offset, int streamingCount, boolean doHexConversion )
            throws  DrdaException, SQLException
    {
        throw DrdaDataType.internalError( "Method not implemented." );
    }

    /**
     * Is this BaseData object compatible with another DRDA type?
     *
     * @param compareType the DRDA type to check compatibility
     */
    @Override
    public final boolean isCompatibleType(int compareType) {
        // 19 is the Blob kind that setValue handles alongside this holder's own code, 67.
        return ( (compareType == type) || (compareType == 19 ) );
    }

    @Override
    public void setLobLocator(CursorReader streamWriter) throws SQLException {
        this.streamWriter = streamWriter;
    }

    @Override
    public CursorReader getLobLocator() throws SQLException {
        return this.streamWriter;
    }
}
