/*
 * Holds a LOB parameter value that arrives as an input stream, and writes it to the server as DRDA
 * parameter data. The value lives either in the stream inherited from AbstractLob or, once
 * convertTo has copied it, in a BinaryBuffer. Whenever the buffer is non-null it is used in place
 * of the stream. readBytes serves random-access reads from either source: it tracks the stream
 * offset in position and rewinds through mark and reset. reset, setObject and setBinding clear the
 * buffer and the offset so that a new value starts fresh. Reading row or parameter data from the
 * server is rejected, and many DataHolder accessors are no-ops or return fixed values.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractLob;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ClobStream;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.CursorReader;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConverterState;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.io.IOException;
import java.sql.SQLException;

public class StreamLobLocator extends AbstractLob implements DataHolder {
    /**
     * Used only by materialize, to wrap an IOException from rewinding the stream.
     */
    private DrdaConnection drdaContext;
    /**
     * Stream offset just past the last bytes returned by readBytes; 0 means nothing has been read
     * since the last rewind or reset.
     */
    private long position = 0;
    /**
     * Copy of the whole stream made by convertTo; null while the value lives only in the stream.
     */
    private BinaryBuffer buffer = null;
    private static String footprint = "$Revision$";

    /**
     * Constructor
     * 
     * @param c the Connection object
     */
    public StreamLobLocator(BaseConnection c) {
        // The cast requires the connection's implementation to be a DB2ImplConnection, otherwise a
        // ClassCastException is thrown.
        init(c);
        drdaContext = ((DB2ImplConnection)c.implConnection).drdaConnection;
    }

    @Override
    public void reset() {
        // Dropping the buffer makes later reads and writes fall back to the stream.
        position = 0;
        buffer = null;
    }

    @Override
    public void materialize() throws SQLException {
        try {
            // With a buffer, only the offset is cleared, because buffer reads are random access;
            // otherwise the stream is rewound to the mark that readBytes set at offset 0.
            position = 0;
            if (buffer == null) {
                stream.reset();
            }
        } catch (IOException e) {
            throw drdaContext.exceptions.wrap(e);
        }
    }

    @Override
    public final void setObject(int oType, Object value) throws SQLException {

        // Cleared before the superclass stores the new value, so a buffer or offset left from the
        // previous value is never written for the new one.
        reset();

        super.setObject(oType, value);
    }

    @Override
    public final void setBinding(BaseData bd) throws SQLException {
        reset();
        super.setBinding(bd);
    }

    @Override
    public void readRowData(DrdaRequest req, DrdaBuffer reader, ColumnDescriptor descriptor)
            throws SQLException, DrdaException {
        throw descriptor.dataType.createUnsupportedException();

    }

    @Override
    public void readParameterData(DrdaRequest req, DrdaBuffer reader, ColumnDescriptor descriptor)
            throws SQLException, DrdaException {

        throw descriptor.dataType.createUnsupportedException();
    }

    /**
     * Highlevel method for writting clobloc parameters. Handles nulls
     * 
     * @param req Write buffers
     * @param parameterWriter Writer for data
     * @param descriptor descriptor info for the write operation
     * 
     * @throws SQLException for jdbc related errors
     * @throws DrdaException
     */
    @Override
    public final void writeParameterData(DrdaRequest req,
                                         DrdaWriter parameterWriter,
                                         ColumnDescriptor descriptor) throws SQLException, DrdaException {

        // writeBooleanFlag returns true once it has written the null indicator, so no data
        // follows.
        if (DrdaDataType.writeBooleanFlag(parameterWriter, isNull)) {
            // null has been written
            return;
        }

        // Stream or buffer
        if (descriptor.dataType.isLob) {
            // For LOB types the data type pulls the bytes itself through this holder's readBytes
            // and length methods.
            descriptor.dataType.writeValue(req, parameterWriter, descriptor, this);
        } else if (buffer != null) {
            descriptor.dataType.writeClobLob(req, parameterWriter, descriptor, buffer);
        } else {
            // have stream and no buffer. try to buffer it, then write
            convertTo(null);
            if (buffer == null) {
                // Written straight from the stream, whose length is known and which can be
                // rewound.
                descriptor.dataType.writeStream(req, parameterWriter, descriptor, stream);
            } else {
                descriptor.dataType.writeClobLobChunked(req, parameterWriter, descriptor, buffer);
            }
        }
    }

    /*******************************************************************************************************************************
     * The following methods are required by DataHolder /
     ******************************************************************************************************************************/

    // length in 8-bit chars
    @Override
    public final int getLength() throws SQLException {
        // -1 signals an unknown length until the value has been buffered.
        if (buffer == null) {
            return -1;
        }
        return (int) buffer.length();
    }

    @Override
    public final int convertTo(CharConverter reader) throws SQLException {
        if (buffer == null) {
            // The length is trusted without copying only if it is known and the stream can be
            // rewound. For example, a markable ClobStream reporting 5000 returns 5000 and the
            // buffer stays null.
            if (stream instanceof ClobStream) {
                // get the length without materializing the data
                int len = (int) ((ClobStream) stream).length();
                if (len != -1 && stream.markSupported()) {
                    return len;
                }
            }

            // The whole stream is copied from offset 0. The stream is then dropped, so later reads
            // go through the buffer only and canReset turns false.
            buffer = new BinaryBuffer();
            try {
                buffer.write(0, stream);
                stream = null;
            } catch (Exception ex) {
                throw connection.implConnection.exceptions.wrap(ex);
            }
        }
        return (int) buffer.length();
    }

    // length in 8-bit chars else -1
    @Override
    public final int getStreamLength() throws SQLException {
        if (buffer != null) {
            return (int) buffer.length();
        }
        return -1;
    }

    @Override
    public void setNull(boolean tmp) throws SQLException {
        if (tmp) {
            // Only a request to set null is rejected; setNull(false) does nothing.
            throw DrdaDataType.unsupportedConversion(getClass().toString(), "null");
        }
    }

    // Null support
    @Override
    public final void setNull2(boolean tmp) {
    }

    @Override
    public final boolean isNull2() {
        // Nullness is carried by the inherited isNull flag, which writeParameterData checks, not
        // by this accessor.
        return false;
    }

    // data in numeric form
    @Override
    public final void setLongData(long value) {
    }

    @Override
    public final long getLongData() {
        // Prefers the buffered length, then the ClobStream's own length; any other stream type
        // gives -1.
        if (buffer != null) {
            return buffer.length();
        } else if (stream instanceof ClobStream) {
            return ((ClobStream) stream).length();
        }
        return -1;
    }

    @Override
    public final byte[] getByteArray() {
        return null;
    }

    @Override
    public final void setByteArray(byte[] buf) {
    }

    @Override
    public final void setNullable(boolean value) {
    }

    @Override
    public final boolean isNullable() {
        // Always reported as nullable.
        return true;
    }

    @Override
    public final void setByteData(byte value) {
    }

    @Override
    public final byte getByteData() {
        return 0;
    }

    @Override
    public final BinaryBuffer getRawStream() {
        // Null until convertTo has buffered the stream.
        return buffer;
    }

    @Override
    public final void setRawStream(BinaryBuffer value) { // This class has no intermediate buffer
    }

    @Override
    public final CharBufferHolder getUnicodeStream() {
        return null;
    }

    @Override
    public final void setUnicodeStream(CharBufferHolder value) {
        // This class has no intermediate buffer
    }

    @Override
    public final CharConverter getDescriptor() {
        return null;
    }

    @Override
    public final void setDescriptor(CharConverter value) { // This class has no intermediate buffer
    }

    /** Return a copy of this object. Only copies the structural data, not the content. */
    @Override
    public DataHolder getCopy() {
        // The copy gets the same connection but no stream, buffer or read offset.
        return new StreamLobLocator(connection);
    }

    @Override
    public final void writeScaled(DrdaRequest req,
                                  DrdaWriter parameterWriter,
                                  ColumnDescriptor descriptor,
                                  short outputLength,
                                  int bufferOffset) throws SQLException, DrdaException {
        // The data type writes the value at the requested output length and buffer offset, pulling
        // the bytes back through this holder.
        descriptor.dataType.writeValueWithLength(req,
                                                 parameterWriter,
                                                 descriptor,
                                                 this,
                                                 outputLength,
                                                 bufferOffset);

    }

    @Override
    public final int readBytes(long offset, byte[] buffer, int bufferOffset, int bytesToRead) throws DrdaException, SQLException {
        try {
            if (this.buffer != null) {
                // An offset at or past the end of the buffer is reported like end of stream.
                if (offset >= this.buffer.length()) {
                    return -1;
                }

                return this.buffer.read(offset, buffer, bufferOffset, bytesToRead);
            }

            // The mark is placed only at offset 0, with the largest limit, so that any later
            // backward seek can reset to the start of the value.
            if (position == 0 && stream.markSupported()) {
                stream.mark(Integer.MAX_VALUE);
            }

            // Forward seek: only the gap is skipped. For example, position 100 and offset 300 skip
            // 200 bytes.
            if (position < offset) {
                skipFully(offset - position);
            }

            else if (position != offset) {
                // Backward seek: position 100 and offset 40 reset to the mark at 0, then skip 40
                // bytes.
                stream.reset();
                skipFully(offset);
            }

            // The read may return fewer bytes than asked for; position advances by the actual
            // count, so offset 40 with 25 bytes read leaves position at 65.
            int read = stream.read(buffer, bufferOffset, bytesToRead);
            // At end of stream the position is left unchanged.
            if (read == -1) {
                return -1;
            }

            position = offset + read;
            return read;
        } catch (IOException e) {
            throw connection.implConnection.exceptions.wrap(e);
        }
    }

    /**
     * skip may return 0 before the end is reached, so a single read decides: -1 ends the loop
     * early at end of stream, and any other result counts as one byte skipped.
     */
    private void skipFully(long count) throws IOException {
        while (count > 0) {
            long skipped = stream.skip(count);
            if (skipped <= 0) {
                if (stream.read() == -1) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    @Override
    public final void writeBytes(long offset, byte[] buffer, int bufferOffset, int bytesToWrite) throws DrdaException,
            SQLException {
        // Do nothing
    }

    @Override
    public final int readChars(long offset, char[] buffer, int bufferOffset, int charsToRead) throws DrdaException, SQLException {
        // Character reads are not served; -1 is returned for every call.
        return -1;
    }

    @Override
    public final void writeChars(long offset, char[] buffer, int bufferOffset, int charsToWrite) throws DrdaException, SQLException {
        // Do nothing
    }

    @Override
    public final boolean canReset() {
        // False once convertTo has buffered the value, because the stream is then null.
        return (stream != null) && stream.markSupported();
    }

    @Override
    public final boolean isCompatibleType(int sqlType) {
        // Accepts the holder's own type and also the fixed code 14.
        return (sqlType == type) || (sqlType == 14);
    }

    @Override
    public void setLobLocator(CursorReader locator) throws SQLException {
    }

    @Override
    public CursorReader getLobLocator() throws SQLException {
        return null;
    }

    @Override
    public void setBinary(byte[] value) {
    }

    @Override
    public byte[] getBinary() throws SQLException {
        return null;
    }

    @Override
    public void setChars(char[] buffer, int length) throws SQLException {
    }

    @Override
    public char[] getChars() throws SQLException {
        return null;
    }

    @Override
    public int readFromStream(ConverterState state,
                              byte[] buffer,
                              int bufferOffset,
                              int max,
                              boolean forceRead) throws DrdaException, SQLException {
        // Always throws an internal error.
        throw DrdaDataType.internalError("Method not implemented.");
    }

    /** A stream value has no null of another type. */
    @Override
    public void rejectOffset(int type) throws SQLException {
        // Throws for every type argument.
        throw DrdaDataType.unsupportedConversion(this.getClass().toString(), "null");
    }
}
