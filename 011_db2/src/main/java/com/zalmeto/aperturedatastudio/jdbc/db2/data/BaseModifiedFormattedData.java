/*
 * Holds one character large-object value (type code 68) for the DB2 driver and moves it between
 * JDBC callers, the driver's internal ProtocolWriter/ProtocolReader format and DRDA wire requests.
 * The value lives in one of several storage modes: mode 1 keeps a char array plus length, while
 * other modes keep a CharBufferHolder. Mode 3 starts with no holder, and resetForWrite pulls
 * content through the cursorReader before any read, stream, string or write needs it. A Clob from
 * outside the driver is kept aside as is and streamed through a CharacterStreamData only when
 * parameters are written. getObject and getClob wrap this same object in a DB2ImplClob, which
 * decides whether getCopy may reuse it.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplClob;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ClobStream;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.NativeClobAdapter;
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
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharToByteStream;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConverterState;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.zip.Checksum;

/**
 * Stores whichever representation was set last, so fields such as chars, charHolder and length
 * must be kept consistent by every setter.
 */
public class BaseModifiedFormattedData extends BaseData implements DataHolder {
    private static String footprint = "$Revision$"; // NOPMD

    protected DrdaConnection drdaConnection;
    /**
     * Character count of the value; -1 after reset means unknown, which getLongData and convertTo
     * pass through and resetForWrite replaces with the holder's length.
     */
    protected long length;
    // 1 keeps the value in chars; other modes use charHolder, and mode 3 fills it on demand
    protected byte storageMode;
    /**
     * Source that resetForWrite, fetchChars and flushChecksum call to pull content; set through
     * setLobLocator and shared by populate.
     */
    protected CursorReader cursorReader;
    /**
     * Byte array set through setByteArray; when it is null, resetForWrite and flushChecksum do
     * nothing, and otherwise it is handed to cursorReader.writeLobData.
     */
    protected byte[] checksum;

    /**
     * Keeps the array last given to setByteArray even after reset clears checksum.
     */
    private byte[] checksumCopy;
    /**
     * One-based character position that fetchChars reads from next; reset and resetForWrite put it
     * back to 1.
     */
    protected long position;
    protected char[] chars;
    /**
     * Grow-only work array; setString stores this same array as chars, so the value shares storage
     * with later uses of charWorkBuffer.
     */
    protected char[] charWork;
    /**
     * Grown by getScratchBuffer and handed over to the new instance made by getCopy.
     */
    protected byte[] scratchBuffer;
    protected CharBufferHolder charHolder;
    /**
     * Exposed through setNull2 and isNull2 rather than through isNull; resetForWrite clears it.
     */
    protected boolean modified;
    /**
     * Exposed through isNullable and setNullable; true after construction, false after reset.
     */
    protected boolean valid;
    protected CharConverter descriptor;
    protected DB2ImplClob implClob;
    /**
     * Starts as DrdaConstants.DEFAULT_CHAR_BUFFER and is replaced by a larger array only when
     * getString or checksum needs more room.
     */
    private char[] charBuf;
    /**
     * Stays true until getObject hands out a DB2ImplClob built on this object; getCopy reuses this
     * instance only while it is true.
     */
    protected boolean fresh;
    /**
     * A Clob that is not a DB2ImplClob, taken from setData; getObject returns it unchanged and
     * writeParameterData streams it.
     */
    private Clob externalClob;
    /**
     * Zero-based character offset for readFromStream; it restarts at 0 whenever dataChanged is
     * passed.
     */
    private long readPos;
    /**
     * One-element out parameter through which charHolder.readInto reports how many characters it
     * consumed.
     */
    private int[] readCount;

    /**
     * Sets the type code to 68 and the starting field values that reset does not provide, such as
     * valid being true and the shared default char buffer.
     */
    public BaseModifiedFormattedData(BaseConnection connection, DrdaConnection drdaConnection, CharConverter descriptor) {
        this.position = 1L;
        this.modified = false;
        this.valid = true;
        this.charBuf = DrdaConstants.DEFAULT_CHAR_BUFFER;
        this.fresh = true;
        this.readCount = new int[1];
        this.type = 68;
        this.drdaConnection = drdaConnection;
        this.descriptor = descriptor;
        this.setConnection(connection);
    }

    /**
     * Returns the object to an empty, unknown-length state; cursorReader, readPos, the work
     * buffers and checksumCopy are left as they are.
     */
    @Override
    public void reset() {
        this.length = -1L;
        this.checksum = null;
        this.position = 1L;
        this.storageMode = 0;
        this.chars = null;
        this.charHolder = null;
        this.modified = false;
        this.valid = false;
        this.implClob = null;
        this.externalClob = null;
        this.fresh = true;
    }

    @Override
    public void materialize() throws SQLException {
    }

    /**
     * Chooses the storage mode from the JDBC type and the value's class; in this class a null
     * value goes to setNull(true), which throws.
     */
    @Override
    public void setData( int jdbcType, Object value) throws SQLException {
        if (value == null) {
            this.setNull(true);
            return;
        }
        this.isNull = false;
        switch (jdbcType) {
            case 10: {
                // toCharArray yields a new array, so mode 1 owns these chars and later changes to
                // the caller's string cannot reach them.
                final char[] temp = ((String) value).toCharArray();
                this.storageMode = 1;
                this.setChars(temp, temp.length);
                break;
            }
            case 20: {
                if (value instanceof DB2ImplClob) {
                    final DB2ImplClob newClob = (DB2ImplClob) value;
                    final char[] clobChars = newClob.getCharArray();
                    if (clobChars != null) {
                        this.storageMode = 1;
                        // The length comes from the clob's own getLength, not from the array size,
                        // so only that many leading chars count as the value.
                        this.setChars(clobChars, (int) newClob.getLength());
                    }
                    else {
                        this.storageMode = 2;
                        this.setUnicodeStream(newClob.getBuffer());
                    }
                    break;
                }
                if (value instanceof Clob) {
                    // Clears any earlier chars or holder so the external Clob is the only content;
                    // reset also sets length to -1 and valid to false.
                    this.reset();
                    this.externalClob = (Clob) value;
                    break;
                }
                // falls through
            }
            default: {
                // Reached for type 20 values that are neither kind of clob and for every other
                // JDBC type; only a CharBufferHolder is accepted here.
                if (value instanceof CharBufferHolder) {
                    this.storageMode = 2;
                    this.setUnicodeStream((CharBufferHolder) value);
                    break;
                }
                throw new SQLException("It is a development-time error to call 'setData' on this BaseData object.", "HY000");
            }
        }
    }

    @Override
    public void populate(BaseData baseData) throws SQLException {
        super.populate(baseData);
        if (!this.isNull) {
            // The type code check guards the cast below; any other type is rejected with an error.
            if (baseData.getType() != 68) {
                throw new SQLException("It is a development-time error to call 'populate' on this BaseData object.", "HY000");
            }
            final BaseModifiedFormattedData context = (BaseModifiedFormattedData) baseData;
            this.storageMode = context.storageMode;
            this.length = context.length;
            this.chars = context.chars;
            this.charHolder = context.charHolder;
            if (context.checksum == null) {
                this.checksum = null;
            }
            else {
                // Exactly the first 8 bytes are copied into a new array, so the source array must
                // hold at least 8.
                System.arraycopy(context.checksum, 0, this.checksum = new byte[8], 0, 8);
            }
            this.modified = context.modified;
            this.valid = context.valid;
            this.cursorReader = context.cursorReader;
            // Cleared so that getObject builds a fresh DB2ImplClob around this object instead of
            // reusing a wrapper from an earlier value.
            this.implClob = null;
        }
    }

    /**
     * Writes the null flag, a mode byte, the length and then the content; mode 3 is sent as 2
     * because its content goes out from the holder.
     */
    @Override
    public void write(ProtocolWriter writer) throws SQLException {
        writer.writeBoolean(this.isNull);
        if (!this.isNull) {
            if (this.storageMode == 1) {
                writer.writeByte((byte) 1);
            }
            else {
                writer.writeByte((byte) 2);
            }
            // Mode 3 content is pulled in first so that the length written next is filled and the
            // holder exists for openReader.
            if (this.storageMode == 3 && this.charHolder == null) {
                this.resetForWrite();
            }
            writer.writeLong(this.length);
            if (this.storageMode == 1) {
                writer.writeChars(this.chars, 0, (int) this.length);
            }
            else {
                if (this.storageMode == 3 && this.charHolder == null) {
                    this.resetForWrite();
                }
                writer.writeReader(this.openReader());
            }
        }
    }

    /**
     * Mirrors write: mode 1 reads chars inline, and any other mode drains the reader into a holder
     * in chunks of up to 32767 chars, so 70000 chars arrive as 32767, 32767 and 4466.
     */
    @Override
    public void read(ProtocolReader reader) throws SQLException {
        this.isNull = reader.readBoolean();
        this.implClob = null;
        if (this.isNull) {
            this.chars = null;
            this.length = 0L;
        }
        else {
            this.storageMode = reader.readByte();
            this.length = reader.readLong();
            if (this.storageMode == 1) {
                // The existing array is reused when it is large enough; the length field, not the
                // array size, marks the end of the value.
                if (this.chars == null || this.chars.length < this.length) {
                    this.chars = new char[(int) this.length];
                }
                reader.readChars(this.chars, 0, (int) this.length);
            }
            else {
                try {
                    if (this.charHolder == null) {
                        this.charHolder = new CharBufferHolder();
                    }
                    else {
                        // An existing holder is emptied so that old content beyond the new length
                        // cannot remain.
                        this.charHolder.truncate();
                    }
                    final Reader reader2 = reader.readReader();
                    final char[] buffer = this.charWorkBuffer(32767);
                    long off = 0L;
                    int count;
                    while ((count = reader2.read(buffer, 0, 32767)) != -1) {
                        this.charHolder.writeChars(off, buffer, 0, count);
                        off += count;
                    }
                }
                catch (Exception ex) {
                    throw this.drdaConnection.exceptions.translate(ex);
                }
            }
        }
        // Clears the base class conversion state so that no value cached before this read is
        // returned afterwards.
        this.pendingConversion = false;
        this.cachedValue = null;
    }
    public boolean supportsStreaming() {
        return true;
    }
    /**
     * Returns null for a null value; mode 1 streams the chars directly without a ClobStream, so
     * startingOffset only applies to holder-backed values.
     */
    public InputStream openStream(int startingOffset, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        if (this.storageMode == 1) {
            return new CharToByteStream(new CharArrayReader(this.chars, 0, (int) this.length));
        }
        if (this.storageMode == 3 && this.charHolder == null) {
            this.resetForWrite();
        }
        // Makes sure openReader has a holder, so an unfilled value streams as empty instead of
        // failing.
        if (this.charHolder == null) {
            this.charHolder = new CharBufferHolder();
        }
        final CharToByteStream newStream = new CharToByteStream(this.openReader());
        final ClobStream clobStream = new ClobStream(newStream, -1L, connection, exceptions);
        if (startingOffset != -1) {
            clobStream.startOffset = startingOffset;
        }
        return clobStream;
    }

    /**
     * Reader over the holder captured at creation, reading from offset 0 and returning -1 once pos
     * reaches the holder's length; after close, reads throw an IOException carrying the message of
     * error 1017.
     */
    private Reader openReader() {
        return new Reader() {
            CharBufferHolder holder2 = BaseModifiedFormattedData.this.charHolder;
            long pos = 0L;

            @Override
            public int read(final char[] cbuf, final int off, final int len) throws IOException {
                if (this.holder2 == null) {
                    throw new IOException(new DrdaException(1017).getMessage());
                }
                try {
                    if (this.pos == this.holder2.length()) {
                        return -1;
                    }
                    final int amountRead = this.holder2.readChars(this.pos, cbuf, off, len);
                    this.pos += amountRead;
                    return amountRead;
                }
                catch (DrdaException ex) {
                    throw new IOException(ex.getMessage());
                }
            }

            @Override
            public void close() throws IOException {
                this.holder2 = null;
            }
        };
    }

    @Override
    public InputStream getInputStream(final int startingOffset, final BaseConnection connection, final BaseExceptions exceptions, final boolean dataChanged) throws SQLException {
        return this.openStream(startingOffset, connection, exceptions);
    }

    /**
     * Returns up to maxChars chars, where -1 means no limit; with length 500 and maxChars 100 the
     * result holds the first 100 chars.
     */
    @Override
    public String getString(final int maxChars, final BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        if (this.storageMode == 3 && this.charHolder == null) {
            this.resetForWrite();
        }
        long charsToKeep = this.length;
        if (maxChars != -1 && charsToKeep > maxChars) {
            charsToKeep = maxChars;
        }
        if (charsToKeep == 0L) {
            return "";
        }
        // A count of Integer.MAX_VALUE or more cannot fit in a String and is reported as error
        // 6024.
        if (charsToKeep >= 2147483647L) {
            throw exceptions.createError(6024);
        }
        if (this.storageMode == 1) {
            return new String(this.chars, 0, (int) charsToKeep);
        }
        try {
            if (this.charBuf.length < charsToKeep) {
                this.charBuf = new char[(int) charsToKeep];
            }
            // Reads into the reusable charBuf; new String copies the chars, so the buffer can be
            // overwritten by the next call.
            this.charHolder.readChars(0L, this.charBuf, 0, (int) charsToKeep);
            return new String(this.charBuf, 0, (int) charsToKeep);
        }
        catch (DrdaException ex) {
            throw exceptions.translate(ex);
        }
    }

    @Override
    public Object getObject() throws SQLException {
        if (this.isNull) {
            return null;
        }
        if (this.externalClob != null) {
            return this.externalClob;
        }
        if (this.implClob == null) {
            this.implClob = new DB2ImplClob(this.drdaConnection.implConn, this);
        }
        this.fresh = false;
        return this.implClob;
    }

    @Override
    public Clob getClob(final BaseConnection connection, final BaseExceptions exceptions) throws SQLException {
        if (this.isNull) {
            return null;
        }
        if (this.implClob == null) {
            this.getObject();
        }
        return new NativeClobAdapter(this.implClob, connection, exceptions);
    }

    @Override
    public long checksum(final ColumnInfo column, final Checksum csum, final long csumOffset) {
        if (this.isNull) {
            return csumOffset;
        }
        try {
            if (this.storageMode == 1) {
                // Mode 1 encodes the whole value at once, into a buffer sized for the worst case
                // of length times the maximum bytes per char.
                final byte[] scratchBuffer = new byte[(int) (this.length * this.descriptor.getMaxBytesPerChar())];
                csum.update(scratchBuffer, 0, this.descriptor.encode(this.chars, 0, (int) this.length, scratchBuffer, 0));
            }
            else {
                if (this.charBuf.length < 16383) {
                    this.charBuf = new char[16383];
                }
                final byte[] scratchBuffer = new byte[16383 * this.descriptor.getMaxBytesPerChar()];
                long offsetInLob = 0L;
                int actualLength;
                // Other modes go through readChars in 16383-char chunks until it returns -1, so
                // 40000 chars are encoded as 16383, 16383 and 7234.
                while ((actualLength = this.readChars(offsetInLob, this.charBuf, 0, 16383)) != -1) {
                    final int encodedLength = this.descriptor.encode(this.charBuf, 0, actualLength, scratchBuffer, 0);
                    csum.update(scratchBuffer, 0, encodedLength);
                    offsetInLob += actualLength;
                }
            }
            return csum.getValue();
        }
        catch (Exception ex) {
            return csumOffset;
        }
    }

    @Override
    public void readRowData(final DrdaRequest dss, final DrdaBuffer source, final ColumnDescriptor column) throws SQLException, DrdaException {
        column.dataType.readValue(dss, source, column, this);
    }

    @Override
    public void readParameterData(final DrdaRequest request, final DrdaBuffer buffer, final ColumnDescriptor column) throws SQLException, DrdaException {
        column.dataType.readValue(request, buffer, column, this);
    }

    @Override
    public final void writeParameterData(final DrdaRequest dss, final DrdaWriter writer, final ColumnDescriptor column) throws SQLException, DrdaException {
        if (!DrdaDataType.writeBooleanFlag(writer, this.isNull)) {
            if (this.externalClob != null) {
                final CharacterStreamData data = new CharacterStreamData(this.connection, this.descriptor);
                data.setData(data.type, this.externalClob.getCharacterStream());
                column.dataType.writeValue(dss, writer, column, data);
            }
            else {
                column.dataType.writeValue(dss, writer, column, this);
            }
        }
    }

    @Override
    public DataHolder getCopy() {
        if (this.fresh) {
            this.reset();
            return this;
        }
        final BaseModifiedFormattedData bmfd = new BaseModifiedFormattedData(this.getConnection(), this.drdaConnection, this.descriptor);
        bmfd.reset();
        bmfd.storageMode = this.storageMode;
        bmfd.scratchBuffer = this.scratchBuffer;
        this.scratchBuffer = null;
        return bmfd;
    }

    @Override
    public final boolean canReset() {
        return false;
    }

    @Override
    public final void setNull2(final boolean dirty) {
        this.modified = dirty;
    }

    @Override
    public final boolean isNull2() {
        return this.modified;
    }

    @Override
    public final boolean isNullable() {
        return this.valid;
    }

    @Override
    public final void setLongData(final long length) {
        this.length = length;
    }

    @Override
    public final long getLongData() {
        if (this.length != -1L && this.descriptor.isMultiByte()) {
            return this.length * this.descriptor.getMaxBytesPerChar();
        }
        return this.length;
    }

    @Override
    public final char[] getChars() {
        return this.chars;
    }

    @Override
    public final void setChars(final char[] contents, final int length) {
        this.chars = contents;
        this.length = length;
        if (contents != null) {
            this.charHolder = null;
        }
    }

    /**
     * Grow-only: a larger array is allocated without copying, so earlier contents are lost
     * whenever it grows.
     */
    public final char[] charWorkBuffer(final int sizeNeeded) {
        if (this.charWork == null || this.charWork.length < sizeNeeded) {
            this.charWork = new char[sizeNeeded];
        }
        return this.charWork;
    }

    public byte[] getScratchBuffer(final int sizeNeeded) {
        if (this.scratchBuffer == null || this.scratchBuffer.length < sizeNeeded) {
            this.scratchBuffer = new byte[sizeNeeded];
        }
        return this.scratchBuffer;
    }

    @Override
    public final CharBufferHolder getUnicodeStream() {
        return this.charHolder;
    }

    @Override
    public final void setUnicodeStream(final CharBufferHolder contents) {
        this.charHolder = contents;
        if (contents != null) {
            this.length = contents.length();
            this.chars = null;
        }
    }

    @Override
    public final byte[] getByteArray() {
        return this.checksum;
    }

    @Override
    public final void setByteArray(final byte[] contents) {
        this.checksum = contents;
        this.checksumCopy = contents;
    }

    public byte[] getChecksumCopy() {
        return this.checksumCopy;
    }

    @Override
    public final void setNullable(final boolean valid) {
        this.valid = valid;
    }

    @Override
    public final void setByteData(final byte value) {
        this.storageMode = value;
    }

    @Override
    public final byte getByteData() {
        return this.storageMode;
    }

    @Override
    public final CharConverter getDescriptor() {
        return this.descriptor;
    }

    @Override
    public final void setDescriptor(final CharConverter descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public final BinaryBuffer getRawStream() throws SQLException {
        return null;
    }

    @Override
    public final void setRawStream(final BinaryBuffer contents) throws SQLException {
        throw DrdaDataType.unsupportedConversion("CLOB", "buffer");
    }

    @Override
    public final byte[] getBinary() throws SQLException {
        return null;
    }

    @Override
    public final void setBinary(final byte[] contents) throws SQLException {
    }

    @Override
    public final int getLength() throws SQLException {
        return (int) this.length;
    }

    @Override
    public final int getStreamLength() throws SQLException {
        return (int) this.length;
    }

    @Override
    public final int convertTo(final CharConverter descriptor) throws SQLException {
        if (this.length != -1L) {
            return (int) (this.length * descriptor.getMaxBytesPerChar());
        }
        return (int) this.length;
    }

    @Override
    public void setNull(final boolean isNull) throws SQLException {
        if (isNull) {
            throw DrdaDataType.unsupportedConversion(this.getClass().toString(), "null");
        }
    }

    @Override
    public final void rejectOffset(final int startingOffset) throws SQLException {
        throw DrdaDataType.unsupportedConversion(this.getClass().toString(), "null");
    }

    @Override
    public final int readBytes(final long offsetInLob, final byte[] newBytes, final int off, final int desiredLength) throws DrdaException, SQLException {
        throw DrdaDataType.unsupportedConversion("CLOB", "byte[]");
    }

    @Override
    public final void writeBytes(final long offsetInLob, final byte[] newBytes, final int off, final int desiredLength) throws DrdaException, SQLException {
        throw DrdaDataType.unsupportedConversion("CLOB", "byte[]");
    }

    @Override
    public final int readChars(final long offsetInLob, final char[] newChars, final int off, final int desiredLength) throws DrdaException, SQLException {
        if (this.storageMode == 1) {
            if (offsetInLob >= this.length) {
                return -1;
            }
            if (desiredLength == 0) {
                return 0;
            }
            int charsToCopy = desiredLength;
            if (desiredLength > this.length - offsetInLob) {
                charsToCopy = (int) (this.length - offsetInLob);
            }
            System.arraycopy(this.chars, (int) offsetInLob, newChars, off, charsToCopy);
            return charsToCopy;
        }
        else {
            // Mode 3 content is pulled in first; when no holder exists even then, the value reads
            // as ended.
            if (this.storageMode == 3 && this.charHolder == null) {
                this.resetForWrite();
            }
            if (this.charHolder != null) {
                if (offsetInLob >= this.charHolder.length()) {
                    return -1;
                }
                return this.charHolder.readChars(offsetInLob, newChars, off, desiredLength);
            }
            return -1;
        }
    }

    @Override
    public final void writeChars(final long offsetInLob, final char[] newChars, final int off, final int length) throws DrdaException, SQLException {
        this.chars = null;
        if (this.charHolder == null) {
            this.charHolder = new CharBufferHolder();
        }
        this.charHolder.writeChars(offsetInLob, newChars, off, length);
        this.length = this.charHolder.length();
    }

    @Override
    public int readFromStream(final ConverterState state, final byte[] buffer, final int bufferOffset, final int charsDesired, final boolean dataChanged) throws DrdaException, SQLException {
        if (dataChanged) {
            this.readPos = 0L;
        }
        if (this.storageMode == 1) {
            if (this.readPos >= this.length) {
                // At the end of the chars, output still pending in the state is flushed with no
                // new input before -1 is returned.
                if (state.hasMore()) {
                    state.transfer(null, 0, 0, buffer, bufferOffset, charsDesired, false);
                    this.readPos += state.getConsumed();
                    return state.getProduced();
                }
                state.transfer(null, 0, 0, null, 0, 0, true);
                return -1;
            }
            else {
                if (charsDesired == 0) {
                    return 0;
                }
                // Offers all remaining chars; readPos advances only by the count the state
                // actually consumed.
                state.transfer(this.chars, (int) this.readPos, (int) (this.length - this.readPos), buffer, bufferOffset, charsDesired, false);
                this.readPos += state.getConsumed();
                return state.getProduced();
            }
        }
        else {
            if (this.storageMode == 3 && this.charHolder == null) {
                this.resetForWrite();
            }
            if (this.charHolder != null) {
                if (this.readPos >= this.charHolder.length()) {
                    state.transfer(null, 0, 0, null, 0, 0, true);
                    return -1;
                }
                // The holder reports consumed chars through readCount, which is needed because the
                // return value is bytes produced.
                this.charHolder.readInto(this.readPos, buffer, bufferOffset, charsDesired, state, this.readCount);
                this.readPos += this.readCount[0];
                return state.getProduced();
            }
            else {
                return -1;
            }
        }
    }

    @Override
    public void writeScaled(final DrdaRequest dss, final DrdaWriter writer, final ColumnDescriptor column, final short desiredLength, final int maxChars) throws SQLException, DrdaException {
        column.dataType.writeValueWithLength(dss, writer, column, this, desiredLength, maxChars);
    }

    @Override
    public final void setString(final String value) throws SQLException {
        this.storageMode = 1;
        final int length = value.length();
        final char[] buffer = this.charWorkBuffer(length);
        value.getChars(0, length, buffer, 0);
        this.setChars(buffer, length);
    }

    @Override
    public final boolean isCompatibleType(final int jdbcType) {
        return jdbcType == this.type || jdbcType == 20;
    }

    @Override
    public void setLobLocator(final CursorReader cursorReader) throws SQLException {
        this.cursorReader = cursorReader;
    }

    @Override
    public CursorReader getLobLocator() throws SQLException {
        return this.cursorReader;
    }

    /**
     * start is one-based; moving back restarts from the beginning, so with position 101 and start
     * 51 the offset is 50 with offsetChanged true, while start 151 gives a forward offset of 50.
     */
    public long fetchChars(final long start, final char[] chars, final int off, final int length) throws SQLException {
        try {
            final boolean offsetChanged = start < this.position;
            long offsetInCharacters;
            if (offsetChanged) {
                offsetInCharacters = start - 1L;
            }
            else {
                offsetInCharacters = start - this.position;
            }
            int lengthInBytes = length;
            // For multibyte descriptors the request is sized in bytes: 100 chars at up to 3 bytes
            // per char request 300.
            if (this.descriptor.isMultiByte()) {
                if (this.descriptor.getMaxBytesPerChar() > 1) {
                    lengthInBytes *= this.descriptor.getMaxBytesPerChar();
                }
            }
            // A segment is requested only when the read does not continue from the current
            // position.
            if (offsetInCharacters != 0L) {
                this.cursorReader.requestLobSegment(this, offsetInCharacters, offsetChanged);
            }
            this.position = start;
            // The last flag is true only when moving back to start 1, when no segment request was
            // made.
            this.cursorReader.writeLobData(this.checksum, lengthInBytes, false, offsetChanged && offsetInCharacters == 0L);
        }
        catch (DrdaException ex) {
            throw this.drdaConnection.implConn.exceptions.translate(ex);
        }
        // Up to length chars go into the caller's array, and position advances by the count
        // actually read so sequential calls continue from there.
        final int actualLength = this.cursorReader.readLobBytes(this, false, false, null, chars, off, length);
        this.position += actualLength;
        return actualLength;
    }

    public void flushChecksum() throws SQLException {
        // Sends a zero-length writeLobData with the true flag and then consumes the reply without
        // a target buffer; it does nothing when no checksum array is set.
        if (this.checksum == null) {
            return;
        }
        try {
            this.cursorReader.writeLobData(this.checksum, 0L, true, false);
        }
        catch (DrdaException ex) {
            throw this.drdaConnection.implConn.exceptions.translate(ex);
        }
        this.cursorReader.readLobBytes(this, false, false, null, null, 0, 0);
    }

    public void resetForWrite() throws SQLException {
        // Fills the value through fetchLobChunk from offset 0; it does nothing when no checksum
        // array is set.
        if (this.checksum == null) {
            return;
        }
        // After fetchChars has advanced, the position is rewound and the holder emptied so the
        // fetch rebuilds the content from the start.
        if (this.position > 1L) {
            this.position = 1L;
            try {
                if (this.charHolder != null) {
                    this.charHolder.truncate();
                }
            }
            catch (DrdaException ex) {
                throw this.drdaConnection.exceptions.translate(ex);
            }
        }
        this.cursorReader.fetchLobChunk(this, 0L, false, false);
        // An unknown length is taken from the holder after the fetch, which expects fetchLobChunk
        // to have left charHolder set.
        if (this.length == -1L) {
            this.length = this.charHolder.length();
        }
        this.modified = false;
    }
}
