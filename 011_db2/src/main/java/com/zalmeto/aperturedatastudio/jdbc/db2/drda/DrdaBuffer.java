/*
 * Reads a segmented reply stream from a socket and presents it as one window (buffer, bufferPos,
 * available) over one of three arrays: raw socket bytes, decompressed bytes, or a write buffer
 * filled from the stream. Each segment starts with a 6-byte header, or a 2-byte header for a
 * continuation, whose length, continuation, chain and compression bits readHeader decodes.
 * hasMoreData refills from the overflow buffer or the socket and parses headers as needed. The
 * typed readers try a fast path inside the window and otherwise fall through to readFully, which
 * crosses segments. Consumption is tracked lazily: reads only move bufferPos, and updateConsumed
 * later folds the distance from markPos into readPos and blockConsumed. cacheRestOfBlock copies
 * the remaining segments into the overflow buffer, so that later refills read them from there
 * instead of the socket.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConnectionEvent;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConnectionListener;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.OverflowBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.Socket;
import java.sql.SQLException;

/**
 * Subclasses supply the 16, 32 and 64-bit integer readers and the float and double bit readers
 * that readFloatFromBits and readDouble use. As a ConnectionListener it closes itself when the
 * connection closes and clears its closed flag when the connection opens.
 */
public abstract class DrdaBuffer implements ConnectionListener {
    private static String footprint = "$Revision$";
    public DrdaConnection connection;
    protected CharConverter converter;
    public Socket socket;
    private InputStream inputStream = null;
    /**
     * One of STATE_STREAM, STATE_DECOMPRESSED or STATE_WRITE. It picks which array `buffer` points
     * at and which counters updateConsumed advances. previousState is the state that a drained
     * write or decompressed window returns to.
     */
    public int state = 1;
    public int previousState = 1;
    public static final int STATE_STREAM = 1;
    public static final int STATE_DECOMPRESSED = 2;
    public static final int STATE_WRITE = 3;
    /**
     * bytesRead is the count of valid bytes in socketBuffer from the last fill. readPos is how far
     * consumption has been accounted in it; bytes between readPos and bufferPos are pending until
     * updateConsumed runs.
     */
    private int bytesRead;
    private int readPos;
    /**
     * Set by readCodePoint. dssStart is the buffer index of the 4-byte prefix, and each refill
     * lowers it by the old bufferEnd so it stays relative to the new buffer. For example, 60 with
     * bufferEnd 100 becomes -40.
     */
    public int dssLength = 0;
    public int codePoint = 0;
    public long dssStart = 0;
    public int extendedLength = 0;
    /**
     * Stays empty until initDecompressor allocates 32768 bytes; blockLength is at most 0x7FFF, so
     * one segment's payload always fits.
     */
    private byte[] decodedBuffer = DrdaConstants.EMPTY_BYTES;
    private byte[] decodeInput = DrdaConstants.EMPTY_BYTES;
    private int decodedLength;
    private int decodedPos;
    Decompressor decompressor;
    /**
     * Backing array for state 3, windowed by writePos..writeLength; fillBuffer, readAllData and
     * reserveWriteCapacity grow it, while fillWriteBuffer and reserveWrite do not.
     */
    private byte[] writeBuffer = DrdaConstants.EMPTY_BYTES;
    private int writePos;
    public int writeLength;
    private final int BUFFER_SIZE = 65536;
    /**
     * Counts bytes of the current segment already accounted, header included, because blockLength
     * from the header also covers the header. With a 6-byte header and length 50, 44 payload bytes
     * remain.
     */
    public int blockConsumed;
    /**
     * Taken from the high nibble of header byte 3; the BinaryBuffer constructor presets it for
     * version 6 and above so hasMoreData expects another segment.
     */
    public boolean chained;
    private byte[] header = DrdaConstants.EMPTY_BYTES;
    public int blockLength;
    private int partialLength;
    private boolean compressed = false;
    public boolean continued;
    public boolean finalSegment;
    private int headerLength;
    /**
     * Holds multi-byte values that straddle a segment or buffer boundary. It starts at 256 bytes
     * and is replaced by a larger array when a string, char or skip read needs more.
     */
    protected byte[] scratch = DrdaConstants.EMPTY_BYTES;
    private byte[] socketBuffer = DrdaConstants.EMPTY_BYTES;
    /**
     * Bytes cached ahead of the socket; refillBuffer and fillSegment drain it before reading the
     * socket.
     */
    private OverflowBuffer overflow;
    private boolean closed = false;
    /**
     * The current read window. In state 1, available is capped at the rest of the segment, so
     * fast-path reads never run into the next header.
     */
    public byte[] buffer = DrdaConstants.EMPTY_BYTES;
    public int bufferPos;
    public int bufferEnd;
    public int available;
    /**
     * Position up to which consumption has been folded into the block counters; any method that
     * trusts blockConsumed first calls updateConsumed when markPos < bufferPos.
     */
    public int markPos;
    /**
     * When neither the window, further segments nor overflow can supply bytes, reads are served
     * from this request instead of failing with DrdaException(1001).
     */
    public DrdaRequest fallbackSource;
    public int connectionIndex = -1;
    public boolean inputClosed = false;
    
    /**
     * A failure to get the input stream is swallowed and leaves inputStream null until setSocket
     * supplies one. initBuffers must run after connection is set, because it sizes socketBuffer
     * from connection.socketBufferSize.
     */
    public DrdaBuffer(final CharConverter converter, final DrdaConnection connection) {
        this.socket = connection.getSocket();
        this.converter = converter;
        this.connection = connection;
        this.connectionIndex = this.connection.protocolVersion;
        try {
            this.inputStream = this.socket.getInputStream();
        }
        catch (Exception ex) {}
        this.initBuffers();
    }
    
    /**
     * Wraps binaryBuffer in an OverflowBuffer so its bytes are read before anything from the
     * socket.
     */
    public DrdaBuffer(final BinaryBuffer binaryBuffer, final int version, final CharConverter converter, final DrdaConnection connection) throws DrdaException {
        this.socket = connection.getSocket();
        this.overflow = new OverflowBuffer(binaryBuffer, version);
        this.converter = converter;
        this.connection = connection;
        this.connectionIndex = this.connection.protocolVersion;
        if (version >= 6) {
            this.chained = true;
        }
        else {
            this.chained = false;
        }
        try {
            this.inputStream = this.socket.getInputStream();
        }
        catch (Exception ex) {}
        this.initBuffers();
    }
    
    /**
     * headerCopy is the save slot cacheRestOfBlock uses for the 6 header bytes while it parses
     * later headers.
     */
    private void initBuffers() {
        this.scratch = new byte[256];
        this.writeBuffer = new byte[65536];
        this.header = new byte[6];
        this.headerCopy = new byte[6];
        this.socketBuffer = new byte[this.connection.socketBufferSize];
    }
    
    /**
     * Only swaps the stream; positions, counters and buffered bytes are kept.
     */
    public final void setSocket(final Socket socket) {
        this.socket = socket;
        try {
            this.inputStream = this.socket.getInputStream();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Builds a fresh Decompressor and applies both the primary and secondary settings of the
     * template. decompressBlock calls it lazily with connection.serverConfig on the first
     * compressed segment.
     */
    public final void initDecompressor(final Decompressor template) throws SQLException {
        (this.decompressor = new Decompressor(this.connection, 1)).applySettings(template.primarySettings);
        this.decompressor.applySettings(template.secondarySettings);
        this.decodedBuffer = new byte[32768];
        this.decodeInput = new byte[32768];
    }
    
    /**
     * Folds pending consumption first, then tests the active window. In state 1 the segment must
     * be fully consumed and not continued; in state 2 or 3 the decoded or write window must be
     * drained. For example, blockLength 50 and blockConsumed 50 with the continuation bit clear
     * gives true.
     */
    boolean isSegmentComplete() throws DrdaException, SQLException {
        if (this.markPos < this.bufferPos) {
            this.updateConsumed();
        }
        switch (this.state) {
            case 1: {
                if (this.blockLength == this.blockConsumed && !this.continued) {
                    return true;
                }
                break;
            }
            case 2: {
                if (this.decodedPos == this.decodedLength) {
                    return true;
                }
                break;
            }
            case 3: {
                if (this.writePos == this.writeLength) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * True only with no chain flag and nothing left in the current segment; the continuation flag
     * is not checked.
     */
    public final boolean isDone() throws DrdaException {
        return !this.chained && this.availableInBlock() == 0;
    }
    
    public final void resetWriteBuffer() {
        this.writeLength = 0;
        this.writePos = 0;
    }
    
    /**
     * Copies the rest of the current segment into writeBuffer from index 0 without growing it.
     * readBytes may cross into later segments through readFully. The state is not switched, so
     * callers use setState(3) to read from it.
     */
    public final int fillWriteBuffer() throws DrdaException, SQLException {
        this.writeLength = this.readBytes(this.writeBuffer, 0, this.availableInBlock());
        this.writePos = 0;
        return this.writeLength;
    }
    
    /**
     * Grows writeBuffer to max(capacity, 65536), for example 100000 for capacity 100000, keeping
     * old bytes only when appending. If the segment's rest does not fit the free space, only what
     * fits is read and the next header is not parsed, so a further call continues the same
     * segment. When the segment is continued and was read whole, the continuation header is read
     * so the next call sees the next segment's length.
     */
    public final int fillBuffer(final boolean append, final int capacity, boolean readNextHeader) throws DrdaException, SQLException {
        if (this.writeBuffer.length < capacity) {
            final byte[] writeBuffer = new byte[(capacity > 65536) ? capacity : 65536];
            if (append && this.writeLength > 0) {
                System.arraycopy(this.writeBuffer, 0, writeBuffer, 0, this.writeLength);
            }
            this.writeBuffer = writeBuffer;
        }
        if (!append) {
            this.writeLength = 0;
        }
        int length;
        if ((length = this.availableInBlock()) > this.writeBuffer.length - this.writeLength) {
            length = this.writeBuffer.length - this.writeLength;
            readNextHeader = false;
        }
        final int read = this.readBytes(this.writeBuffer, this.writeLength, length);
        this.writeLength += read;
        this.writePos = 0;
        if (this.continued && readNextHeader) {
            this.updateConsumed();
            this.readHeader(false);
        }
        return read;
    }
    
    /**
     * Gathers every continuation segment into writeBuffer from index 0. A continuation header is 2
     * bytes, so each later segment adds blockLength - 2 payload bytes; a first rest of 30000
     * followed by a continuation of length 1002 totals 31000. Growth keeps the bytes collected so
     * far.
     */
    public final void readAllData() throws DrdaException, SQLException {
        int availableInBlock = this.availableInBlock();
        int total = 0;
        while (availableInBlock > 0) {
            if (this.writeBuffer.length < total + availableInBlock) {
                final byte[] writeBuffer = new byte[Math.max(total + availableInBlock, 65536)];
                System.arraycopy(this.writeBuffer, 0, writeBuffer, 0, total);
                this.writeBuffer = writeBuffer;
            }
            total += this.readFully(this.writeBuffer, total, availableInBlock, false);
            if (this.chained && this.continued) {
                this.updateConsumed();
                this.readHeader(false);
                availableInBlock = this.blockLength - 2;
            }
            else {
                availableInBlock = 0;
            }
        }
        this.writeLength = total;
        this.writePos = 0;
    }
    
    /**
     * Does not grow writeBuffer; the caller must ensure writeLength + length fits.
     */
    public final void reserveWrite(final int length) throws DrdaException, SQLException {
        this.readBytes(this.writeBuffer, this.writeLength, length);
        this.writeLength += length;
    }
    
    /**
     * Grows to exactly writeLength + length, with no 65536 minimum, and then reads like
     * reserveWrite.
     */
    public final void reserveWriteCapacity(final int length) throws DrdaException, SQLException {
        if (this.writeBuffer.length < this.writeLength + length) {
            final byte[] writeBuffer = new byte[this.writeLength + length];
            System.arraycopy(this.writeBuffer, 0, writeBuffer, 0, this.writeLength);
            this.writeBuffer = writeBuffer;
        }
        this.readBytes(this.writeBuffer, this.writeLength, length);
        this.writeLength += length;
    }
    
    /**
     * Parses a 4-byte prefix: a big-endian unsigned 2-byte length, then a 2-byte code point. Bytes
     * 00 0A 14 6C give dssLength 10 and codePoint 0x146C. It uses the window in place when it
     * holds 4 bytes, and otherwise falls back to readFully into scratch.
     */
    public final int readCodePoint() throws DrdaException, SQLException {
        this.extendedLength = 0;
        if (this.available >= 4) {
            final int bufferPos = this.bufferPos;
            this.dssLength = ((this.buffer[bufferPos] & 0xFF) << 8 | (this.buffer[bufferPos + 1] & 0xFF));
            this.codePoint = ((this.buffer[bufferPos + 2] & 0xFF) << 8 | (this.buffer[bufferPos + 3] & 0xFF));
            this.available -= 4;
            this.bufferPos += 4;
        }
        else if (this.available == 0 && this.hasMoreData() && this.available >= 4) {
            final int bufferPos2 = this.bufferPos;
            this.dssLength = ((this.buffer[bufferPos2] & 0xFF) << 8 | (this.buffer[bufferPos2 + 1] & 0xFF));
            this.codePoint = ((this.buffer[bufferPos2 + 2] & 0xFF) << 8 | (this.buffer[bufferPos2 + 3] & 0xFF));
            this.available -= 4;
            this.bufferPos += 4;
        }
        else {
            this.readFully(this.scratch, 0, 4, false);
            this.dssLength = ((this.scratch[0] & 0xFF) << 8 | (this.scratch[1] & 0xFF));
            this.codePoint = ((this.scratch[2] & 0xFF) << 8 | (this.scratch[3] & 0xFF));
        }
        // Marks where the prefix began, so isDssComplete can measure the DSS end against
        // bufferPos.
        this.dssStart = this.bufferPos - 4;
        if (this.dssLength == 32776) {
            // extended length follows the code point
            this.extendedLength = this.readInt();
        }
        return this.codePoint;
    }
    
    /**
     * Reads up to two length-prefixed strings. A non-zero first length is decoded with the mixed
     * code page converter and the 2 bytes after it are skipped. Otherwise a second length is read
     * and decoded with the server code page converter, or defaultValue is returned when both
     * lengths are 0.
     */
    public final String readNullableString(final String defaultValue) throws DrdaException, SQLException {
        String result = null;
        final short firstLength;
        if ((firstLength = this.readShort()) != 0) {
            result = this.readStringWithConverter(firstLength, this.connection.mixedCodePageConverter);
            this.skipBytes(2);
        }
        else {
            final short secondLength;
            if ((secondLength = this.readShort()) == 0) {
                result = defaultValue;
            }
            else {
                result = this.readStringWithConverter(secondLength, this.connection.serverCodePageConverter);
            }
        }
        return result;
    }
    
    /**
     * Same layout as readNullableString, but when both lengths are 0 the result comes from
     * DrdaConstants.defaultString(defaultLength).
     */
    public final String readStringOrDefault(final int defaultLength) throws DrdaException, SQLException {
        String result = null;
        final short firstLength;
        if ((firstLength = this.readShort()) != 0) {
            result = this.readStringWithConverter(firstLength, this.connection.mixedCodePageConverter);
            this.skipBytes(2);
        }
        else {
            final short secondLength;
            if ((secondLength = this.readShort()) == 0) {
                result = DrdaConstants.defaultString(defaultLength);
            }
            else {
                result = this.readStringWithConverter(secondLength, this.connection.serverCodePageConverter);
            }
        }
        return result;
    }
    
    /**
     * Fast path copies within the window; otherwise readFully crosses segments and returns the
     * count it delivered.
     */
    public final int readBytes(final byte[] dest, final int offset, final int length) throws DrdaException, SQLException {
        if (this.available >= length) {
            System.arraycopy(this.buffer, this.bufferPos, dest, offset, length);
            this.bufferPos += length;
            this.available -= length;
            return length;
        }
        return this.readFully(dest, offset, length, true);
    }
    
    public final byte readByte() throws DrdaException, SQLException {
        if (this.available >= 1) {
            --this.available;
            return this.buffer[this.bufferPos++];
        }
        return this.readByteFromSource();
    }
    
    /**
     * Masks to 0..255, so byte 0xF0 yields 240 rather than -16.
     */
    public final short readUnsignedByteAsShort() throws DrdaException, SQLException {
        if (this.available >= 1) {
            --this.available;
            return (short)(this.buffer[this.bufferPos++] & 0xFF);
        }
        return (short)(this.readByteFromSource() & 0xFF);
    }
    
    public final int readUnsignedByte() throws DrdaException, SQLException {
        if (this.available >= 1) {
            --this.available;
            return this.buffer[this.bufferPos++] & 0xFF;
        }
        return this.readByteFromSource() & 0xFF;
    }
    
    /**
     * Big-endian and signed: the high byte keeps its sign, so FF FE yields -2.
     */
    public final short readShort() throws DrdaException, SQLException {
        if (this.available >= 2) {
            final int bufferPos = this.bufferPos;
            this.bufferPos += 2;
            this.available -= 2;
            return (short)(this.buffer[bufferPos] << 8 | (this.buffer[bufferPos + 1] & 0xFF));
        }
        this.readFully(this.scratch, 0, 2, true);
        return (short)(this.scratch[0] << 8 | (this.scratch[1] & 0xFF));
    }
    
    /**
     * Big-endian, so 00 00 01 00 yields 256; a straddling value is first assembled in scratch.
     */
    public final int readInt() throws DrdaException, SQLException {
        if (this.available >= 4) {
            final int bufferPos = this.bufferPos;
            this.bufferPos += 4;
            this.available -= 4;
            return (this.buffer[bufferPos] << 24) + ((this.buffer[bufferPos + 1] & 0xFF) << 16) + ((this.buffer[bufferPos + 2] & 0xFF) << 8) + (this.buffer[bufferPos + 3] & 0xFF);
        }
        this.readFully(this.scratch, 0, 4, true);
        return (this.scratch[0] << 24) + ((this.scratch[1] & 0xFF) << 16) + ((this.scratch[2] & 0xFF) << 8) + (this.scratch[3] & 0xFF);
    }
    
    /**
     * Uses the subclass's readFloatBits, whereas readFloat decodes a big-endian readInt.
     */
    public final float readFloatFromBits() throws DrdaException, SQLException {
        return Float.intBitsToFloat(this.readFloatBits());
    }
    
    public final float readFloat() throws DrdaException, SQLException {
        return Float.intBitsToFloat(this.readInt());
    }
    
    /**
     * Two big-endian words. The low word is masked with 0xFFFFFFFFL so its sign bit is not
     * subtracted from the high word: 00 00 00 01 FF FF FF FF yields 0x1FFFFFFFF.
     */
    public final long readLong() throws DrdaException, SQLException {
        if (this.available >= 8) {
            final int bufferPos = this.bufferPos;
            this.bufferPos += 8;
            this.available -= 8;
            return ((long)((this.buffer[bufferPos] << 24) + ((this.buffer[bufferPos + 1] & 0xFF) << 16) + ((this.buffer[bufferPos + 2] & 0xFF) << 8) + (this.buffer[bufferPos + 3] & 0xFF)) << 32) + (((this.buffer[bufferPos + 4] << 24) + ((this.buffer[bufferPos + 5] & 0xFF) << 16) + ((this.buffer[bufferPos + 6] & 0xFF) << 8) + (this.buffer[bufferPos + 7] & 0xFF)) & 0xFFFFFFFFL);
        }
        this.readFully(this.scratch, 0, 8, true);
        return ((long)((this.scratch[0] << 24) + ((this.scratch[1] & 0xFF) << 16) + ((this.scratch[2] & 0xFF) << 8) + (this.scratch[3] & 0xFF)) << 32) + (((this.scratch[4] << 24) + ((this.scratch[5] & 0xFF) << 16) + ((this.scratch[6] & 0xFF) << 8) + (this.scratch[7] & 0xFF)) & 0xFFFFFFFFL);
    }
    
    /**
     * Uses the subclass's readDoubleBits; readDoubleFromLong decodes big-endian readLong bits
     * instead.
     */
    public final double readDouble() throws DrdaException, SQLException {
        return Double.longBitsToDouble(this.readDoubleBits());
    }
    
    public final double readDoubleFromLong() throws DrdaException, SQLException {
        return Double.longBitsToDouble(this.readLong());
    }
    
    /**
     * A zero length returns "" without touching the stream. The slow path grows scratch to the
     * length and decodes as many bytes as readFully delivered.
     */
    public final String readString(final int length) throws DrdaException, SQLException {
        String result = null;
        if (length == 0) {
            return "";
        }
        if (this.available >= length) {
            result = this.converter.decodeString(this.buffer, this.bufferPos, length);
            this.available -= length;
            this.bufferPos += length;
        }
        else {
            if (this.scratch.length < length) {
                this.scratch = new byte[length];
            }
            result = this.converter.decodeString(this.scratch, 0, this.readFully(this.scratch, 0, length, true));
        }
        return result;
    }
    
    public final String readStringWithConverter(final int length, final CharConverter charConverter) throws DrdaException, SQLException {
        String result = null;
        if (length == 0) {
            return "";
        }
        if (this.available >= length) {
            result = charConverter.decodeString(this.buffer, this.bufferPos, length);
            this.available -= length;
            this.bufferPos += length;
        }
        else {
            if (this.scratch.length < length) {
                this.scratch = new byte[length];
            }
            result = charConverter.decodeString(this.scratch, 0, this.readFully(this.scratch, 0, length, true));
        }
        return result;
    }
    
    /**
     * Returns the char count reported by the converter, which can differ from the byte length
     * consumed.
     */
    public final int readChars(final char[] dest, final int offset, final int length, final CharConverter charConverter) throws DrdaException, SQLException {
        if (this.available >= length) {
            final int count = charConverter.decodeChars(this.buffer, this.bufferPos, length, dest, offset);
            this.available -= length;
            this.bufferPos += length;
            return count;
        }
        if (this.scratch.length < length) {
            this.scratch = new byte[length];
        }
        return charConverter.decodeChars(this.scratch, 0, this.readFully(this.scratch, 0, length, true), dest, offset);
    }
    
    public final boolean hasOverflow() {
        return this.overflow != null && this.overflow.size() > 0L;
    }
    
    /**
     * Does nothing after close. Otherwise it skips every remaining segment, clears overflow and
     * zeroes the block counters. setState(1) then rebuilds the window, which is empty because
     * blockLength is 0.
     */
    public final void reset() throws DrdaException, SQLException {
        if (this.closed) {
            return;
        }
        while (this.hasMoreData()) {
            this.skipBytes(this.availableInBlock());
        }
        if (this.overflow != null) {
            this.overflow.clear();
        }
        this.bytesRead = 0;
        this.readPos = 0;
        this.blockConsumed = 0;
        this.chained = false;
        this.blockLength = 0;
        this.finalSegment = false;
        this.setState(1);
    }
    
    /**
     * The finally block closes and drops overflow and sets closed even if draining throws; later
     * resets return at once until onConnectionOpened clears the flag.
     */
    public final void close() throws SQLException, DrdaException {
        try {
            this.reset();
        }
        finally {
            if (this.overflow != null) {
                this.overflow.close();
                this.overflow = null;
            }
            this.fallbackSource = null;
            this.closed = true;
        }
    }
    
    /**
     * Starts reading a new reply. It clears the block state and sets chained, so hasMoreData
     * parses a header at index 0 of the fresh bytes. End of stream and IO errors become
     * SQLExceptions with SQL state 08000 via connection.exceptions, and a socket timeout becomes
     * SQLException("SOCKETTIMEOUT").
     */
    public final void readNextSegment() throws SQLException {
        this.blockConsumed = 0;
        this.chained = true;
        this.blockLength = 0;
        this.finalSegment = false;
        this.readPos = 0;
        try {
            if ((this.bytesRead = this.inputStream.read(this.socketBuffer, 0, this.connection.socketBufferSize)) == -1) {
                this.chained = false;
                throw this.connection.exceptions.toSqlException(new DrdaException(1002), "08000");
            }
            this.setState(1);
        }
        catch (InterruptedIOException ex) {
            throw new SQLException("SOCKETTIMEOUT");
        }
        catch (IOException ex2) {
            throw this.connection.exceptions.toSqlException(new DrdaException(1018, ex2.getMessage()), "08000");
        }
    }
    
    /**
     * Prefers cached overflow bytes over the socket. A single socket read may return less than a
     * whole segment, and hasMoreData loops until the window is usable.
     */
    private void refillBuffer() throws DrdaException, SQLException {
        if (this.overflow != null && this.overflow.size() > 0L) {
            this.bytesRead = this.overflow.read(this.socketBuffer, 0, this.connection.socketBufferSize);
            this.readPos = 0;
        }
        else {
            try {
                this.bytesRead = this.inputStream.read(this.socketBuffer, 0, this.connection.socketBufferSize);
                this.readPos = 0;
                if (this.bytesRead == -1) {
                    throw new DrdaException(1002);
                }
            }
            catch (InterruptedIOException ex) {
                throw new SQLException("SOCKETTIMEOUT");
            }
            catch (IOException ex2) {
                throw new DrdaException(1018, ex2.getMessage());
            }
        }
        // Must run before setState, because bufferEnd still holds the old buffer's end here.
        this.dssStart -= this.bufferEnd;
        this.setState(1);
    }
    
    /**
     * Unlike refillBuffer, keeps reading until at least minBytes are buffered. With minBytes 4 and
     * a first read of 2, further reads append from index 2. forceSocket bypasses overflow, so
     * cacheRestOfBlock never reads back bytes it is itself caching. It throws DrdaException(1001)
     * when no segment, chain or continuation is pending.
     */
    private void fillSegment(final int minBytes, final boolean forceSocket) throws DrdaException, SQLException {
        if (!forceSocket && this.overflow != null && this.overflow.size() > 0L) {
            this.bytesRead = this.overflow.read(this.socketBuffer, 0, this.connection.socketBufferSize);
            this.readPos = 0;
        }
        else {
            if (!this.continued && !this.chained && this.availableInBlock() == 0) {
                throw new DrdaException(1001);
            }
            try {
                final int firstRead = this.inputStream.read(this.socketBuffer, 0, this.connection.socketBufferSize);
                if (firstRead == -1) {
                    throw new DrdaException(1002);
                }
                this.bytesRead = firstRead;
                while (this.bytesRead < minBytes) {
                    final int read = this.inputStream.read(this.socketBuffer, this.bytesRead, this.connection.socketBufferSize - this.bytesRead);
                    if (read == -1) {
                        throw new DrdaException(1002);
                    }
                    this.bytesRead += read;
                }
                this.readPos = 0;
            }
            catch (InterruptedIOException ex) {
                throw new SQLException("SOCKETTIMEOUT");
            }
            catch (IOException ex2) {
                throw new DrdaException(1018, ex2.getMessage());
            }
        }
        this.dssStart -= this.bufferEnd;
        this.setState(1);
    }
    
    /**
     * Recurses after hasMoreData has loaded a segment or refillBuffer has loaded overflow bytes.
     * With no source left, one byte is taken from fallbackSource or DrdaException(1001) is thrown.
     */
    public final byte readByteFromSource() throws DrdaException, SQLException {
        if (this.available >= 1) {
            --this.available;
            return this.buffer[this.bufferPos++];
        }
        if (!this.hasMoreData()) {
            if (!this.hasOverflow()) {
                if (this.fallbackSource != null) {
                    this.fallbackSource.readBytes(this.scratch, 0, 1, this.connection.implConn.warnings);
                    return this.scratch[0];
                }
                throw new DrdaException(1001);
            }
            else {
                this.refillBuffer();
            }
        }
        return this.readByteFromSource();
    }
    
    /**
     * Copies across window and segment boundaries. When hasMoreData reports new data, the loop
     * continues and re-checks the window. The fallback path reads all remaining bytes from
     * fallbackSource and counts them as delivered.
     */
    public final int readFully(final byte[] dest, int offset, int length, final boolean flag) throws DrdaException, SQLException {
        int total = 0;
        while (length > 0) {
            if (this.available >= length) {
                System.arraycopy(this.buffer, this.bufferPos, dest, offset, length);
                this.bufferPos += length;
                this.available -= length;
                total += length;
                length = 0;
            }
            else if (this.available > 0) {
                final int chunk = this.available;
                System.arraycopy(this.buffer, this.bufferPos, dest, offset, chunk);
                this.bufferPos += chunk;
                this.available = 0;
                length -= chunk;
                offset += chunk;
                total += chunk;
            }
            else {
                if (!this.hasMoreData()) {
                    if (this.hasOverflow()) {
                        this.refillBuffer();
                    }
                    else {
                        if (this.fallbackSource != null) {
                            this.fallbackSource.readBytes(dest, offset, length, this.connection.implConn.warnings);
                            return total + length;
                        }
                        throw new DrdaException(1001);
                    }
                }
                else {
                    continue;
                }
            }
        }
        return total;
    }
    
    /**
     * Skips the rest of the current segment and then any continuation or final segments that
     * follow, so the next read starts after this DSS.
     */
    public final void discardSegment() throws DrdaException, SQLException {
        final int availableInBlock;
        if ((availableInBlock = this.availableInBlock()) == 0) {
            return;
        }
        this.skipBytes(availableInBlock);
        while ((this.continued || this.finalSegment) && this.hasMoreData()) {
            this.skipBytes(this.availableInBlock());
        }
    }
    
    /**
     * Records the previous state and points the window at the chosen array. In state 1, available
     * is the smaller of the bytes left in the socket buffer and in the segment, clamped at 0. With
     * bytesRead 100, readPos 40, blockLength 50 and blockConsumed 30 it gets min(60, 20) = 20.
     */
    public final void setState(final int state) {
        this.previousState = this.state;
        if ((this.state = state) == 1) {
            this.buffer = this.socketBuffer;
            this.bufferPos = this.readPos;
            this.bufferEnd = this.bytesRead;
            this.available = ((this.bytesRead - this.readPos < this.blockLength - this.blockConsumed) ? (this.bytesRead - this.readPos) : (this.blockLength - this.blockConsumed));
            if (this.available < 0) {
                this.available = 0;
            }
        }
        else if (state == 3) {
            this.buffer = this.writeBuffer;
            this.bufferPos = this.writePos;
            this.bufferEnd = this.writeLength;
            this.available = this.writeLength - this.writePos;
        }
        else if (state == 2) {
            this.buffer = this.decodedBuffer;
            this.bufferPos = this.decodedPos;
            this.bufferEnd = this.decodedLength;
            this.available = this.decodedLength - this.decodedPos;
        }
        this.markPos = this.bufferPos;
    }
    
    /**
     * needsRefill means the buffer is exhausted while the segment still has bytes, or another
     * segment is chained or continued. atBlockStart means bytes are buffered but no header of the
     * next segment has been parsed yet. The loop alternates refills and header parses until the
     * window holds data or nothing more is expected.
     */
    public final boolean hasMoreData() throws DrdaException, SQLException {
        if (this.markPos < this.bufferPos) {
            this.updateConsumed();
        }
        boolean needsRefill = this.bufferEnd - this.bufferPos == 0 && (this.availableInBlock() > 0 || this.chained || this.continued);
        boolean atBlockStart = this.bufferEnd - this.bufferPos != 0 && this.blockConsumed == 0;
        while (this.available == 0 && (needsRefill || atBlockStart)) {
            if (needsRefill) {
                this.refillBuffer();
                needsRefill = false;
                atBlockStart = (this.bufferEnd - this.bufferPos != 0 && this.blockConsumed == 0);
            }
            if (atBlockStart) {
                this.readHeader(false);
                this.resetBufferWindow();
                atBlockStart = false;
                needsRefill = (this.bufferEnd - this.bufferPos == 0 && (this.availableInBlock() > 0 || this.chained || this.continued));
            }
        }
        return this.available > 0;
    }
    
    /**
     * Moves the counters of the active state by bufferPos - markPos and throws DrdaException(1001)
     * if that passes the filled bytes. A full segment triggers finishBlock. A drained write window
     * returns to previousState, and a drained decoded window finishes the block and returns too.
     */
    public final void updateConsumed() throws DrdaException {
        final int consumed = this.bufferPos - this.markPos;
        if (this.state == 1) {
            if (this.readPos + consumed > this.bytesRead) {
                throw new DrdaException(1001);
            }
            this.readPos += consumed;
            this.blockConsumed += consumed;
            if (this.blockConsumed == this.blockLength) {
                this.finishBlock();
            }
        }
        else if (this.state == 3) {
            if (this.writePos + consumed > this.writeLength) {
                throw new DrdaException(1001);
            }
            this.writePos += consumed;
            if (this.writePos == this.writeLength) {
                this.setState(this.previousState);
            }
        }
        else if (this.state == 2) {
            if (this.decodedPos + consumed > this.decodedLength) {
                throw new DrdaException(1001);
            }
            this.decodedPos += consumed;
            this.blockConsumed += consumed;
            if (this.decodedPos == this.decodedLength) {
                this.finishBlock();
                this.setState(this.previousState);
            }
        }
        this.markPos = this.bufferPos;
    }
    
    /**
     * Same as setState for the current state, but without recording previousState or clamping a
     * negative available.
     */
    public final void resetBufferWindow() {
        if (this.state == 1) {
            this.buffer = this.socketBuffer;
            this.bufferPos = this.readPos;
            this.bufferEnd = this.bytesRead;
            this.available = ((this.bytesRead - this.readPos < this.blockLength - this.blockConsumed) ? (this.bytesRead - this.readPos) : (this.blockLength - this.blockConsumed));
        }
        else if (this.state == 3) {
            this.buffer = this.writeBuffer;
            this.bufferPos = this.writePos;
            this.bufferEnd = this.writeLength;
            this.available = this.writeLength - this.writePos;
        }
        else if (this.state == 2) {
            this.buffer = this.decodedBuffer;
            this.bufferPos = this.decodedPos;
            this.bufferEnd = this.decodedLength;
            this.available = this.decodedLength - this.decodedPos;
        }
        this.markPos = this.bufferPos;
    }
    
    /**
     * Skips the window's share and then recurses once hasMoreData or refillBuffer has loaded more.
     * With fallbackSource, the rest is read into a grown scratch and discarded.
     */
    public final void skipBytes(int count) throws DrdaException, SQLException {
        if (count <= 0) {
            return;
        }
        if (this.available >= count) {
            this.bufferPos += count;
            this.available -= count;
        }
        else {
            if (this.available != 0) {
                count -= this.available;
                this.bufferPos += this.available;
                this.available = 0;
            }
            if (!this.hasMoreData()) {
                if (!this.hasOverflow()) {
                    if (this.fallbackSource != null) {
                        if (this.scratch.length < count) {
                            this.scratch = new byte[count];
                        }
                        this.fallbackSource.readBytes(this.scratch, 0, count, this.connection.implConn.warnings);
                        return;
                    }
                    throw new DrdaException(1001);
                }
                else {
                    this.refillBuffer();
                }
            }
            this.skipBytes(count);
        }
    }
    
    /**
     * Looks without consuming at bytes 2 and 3 of the next prefix for 0x14 0x6C, that is code
     * point 0x146C. Unless ignoreDssEnd is set, it only checks once the current DSS is complete;
     * otherwise it returns false.
     */
    public final boolean isNextCodePoint146C(final boolean ignoreDssEnd) throws DrdaException, SQLException {
        if (ignoreDssEnd || this.isDssComplete()) {
            if (this.available >= 4) {
                return this.buffer[this.bufferPos + 2] == 20 && this.buffer[this.bufferPos + 3] == 108;
            }
            if (this.markPos < this.bufferPos) {
                this.updateConsumed();
            }
            boolean needsRefill = this.bufferEnd - this.bufferPos == 0 && (this.availableInBlock() > 0 || this.chained || this.continued);
            boolean atBlockStart = this.bufferEnd - this.bufferPos != 0 && this.blockConsumed == 0;
            if (needsRefill || atBlockStart) {
                return this.peekByte(2) == 20 && this.peekByte(3) == 108;
            }
        }
        return false;
    }
    
    /**
     * Same look-ahead as isNextCodePoint146C for 0x22 0x0B, code point 0x220B, without the
     * DSS-completeness check.
     */
    public final boolean isNextCodePoint220B() throws DrdaException, SQLException {
        if (this.available >= 4) {
            return this.buffer[this.bufferPos + 2] == 34 && this.buffer[this.bufferPos + 3] == 11;
        }
        if (this.markPos < this.bufferPos) {
            this.updateConsumed();
        }
        boolean needsRefill = this.bufferEnd - this.bufferPos == 0 && (this.availableInBlock() > 0 || this.chained || this.continued);
        boolean atBlockStart = this.bufferEnd - this.bufferPos != 0 && this.blockConsumed == 0;
        if (needsRefill || atBlockStart) {
            return this.peekByte(2) == 34 && this.peekByte(3) == 11;
        }
        return false;
    }
    
    /**
     * Returns the byte index positions past bufferPos without advancing, loading more data first
     * when the window is short. With fallbackSource it reads index + 1 bytes into scratch and
     * returns scratch[index].
     */
    public final byte peekByte(final int index) throws DrdaException, SQLException {
        if (this.available == 0 || this.available < index) {
            if (!this.hasMoreData()) {
                if (!this.hasOverflow()) {
                    if (this.fallbackSource != null) {
                        this.fallbackSource.readBytes(this.scratch, 0, 1 + index, this.connection.implConn.warnings);
                        this.bufferPos -= 1 + index;
                        this.available += 1 + index;
                        return this.scratch[index];
                    }
                    throw new DrdaException(1001);
                }
                else {
                    this.refillBuffer();
                }
            }
            return this.peekByte(index);
        }
        return this.buffer[this.bufferPos + index];
    }
    
    /**
     * A continuation segment has a 2-byte header and any other segment a 6-byte one. A header
     * split across socket reads is copied in two parts, with fillSegment fetching the remainder;
     * caching forces that fetch to the socket. With header bytes 80 10, blockLength is 16 and
     * continued is true. Header bytes are then added to readPos and blockConsumed.
     */
    public final void readHeader(final boolean caching) throws DrdaException, SQLException {
        if (!this.continued) {
            this.headerLength = 6;
        }
        else {
            this.headerLength = 2;
        }
        if (this.bufferEnd - this.bufferPos >= this.headerLength) {
            System.arraycopy(this.buffer, this.bufferPos, this.header, 0, this.headerLength);
            this.bufferPos += this.headerLength;
        }
        else {
            this.partialLength = this.bufferEnd - this.bufferPos;
            System.arraycopy(this.buffer, this.bufferPos, this.header, 0, this.partialLength);
            this.bufferPos += this.partialLength;
            this.blockConsumed = this.partialLength;
            this.fillSegment(this.headerLength - this.partialLength, caching);
            System.arraycopy(this.buffer, this.bufferPos, this.header, this.partialLength, this.headerLength - this.partialLength);
            this.bufferPos += this.headerLength - this.partialLength;
        }
        // 15-bit length with a continuation flag, then chaining and compression bits in the format byte
        this.blockLength = ((this.header[0] & 0x7F) << 8 | (this.header[1] & 0xFF));
        this.continued = ((this.header[0] & 0x80) != 0x0);
        this.compressed = ((this.header[3] & 0xF) == 0x4);
        this.chained = ((this.header[3] & 0xF0) != 0x0);
        // A 2-byte header without the continuation bit marks the last segment of a continued DSS.
        this.finalSegment = (!this.continued && this.headerLength == 2);
        this.readPos += this.bufferPos - this.markPos;
        this.blockConsumed += this.bufferPos - this.markPos;
        this.markPos = this.bufferPos;
        // When caching, compressed payload stays raw for overflow; otherwise it is decoded and
        // reading switches to state 2.
        if (this.compressed) {
            if (!caching) {
                this.decompressBlock();
            }
            else if (this.state == 2) {
                this.setState(1);
            }
        }
        else if (this.state == 2) {
            this.setState(1);
        }
    }
    
    /**
     * Resets the per-segment counters. State 2 drops to 1 directly, without setState, so `buffer`
     * still points at the decoded array until the window is next rebuilt.
     */
    protected final void finishBlock() throws DrdaException {
        this.blockConsumed = 0;
        this.blockLength = 0;
        if (this.finalSegment) {
            this.finalSegment = false;
        }
        if (this.state == 2) {
            this.state = 1;
        }
    }
    
    /**
     * Includes consumption not yet folded in: blockLength 50, blockConsumed 10 and 15 pending
     * bytes leave 25.
     */
    public final int availableInBlock() {
        if (this.markPos < this.bufferPos) {
            return this.blockLength - (this.blockConsumed + (this.bufferPos - this.markPos));
        }
        return this.blockLength - this.blockConsumed;
    }
    
    /**
     * Reads the current segment's compressed payload into decodeInput and decodes it as a single,
     * final or continued piece depending on the flags. It accounts the raw bytes, then sets
     * blockLength to the decoded size and switches to state 2, so later reads see plain bytes.
     */
    private final void decompressBlock() throws DrdaException, SQLException {
        if (this.decompressor == null) {
            this.initDecompressor(this.connection.serverConfig);
        }
        this.resetBufferWindow();
        this.decodedLength = 0;
        this.decodedPos = 0;
        if (!this.continued && !this.finalSegment) {
            this.decodedLength = this.decompressor.decompressSingle(this.decodeInput, 0, this.readFully(this.decodeInput, 0, this.availableInBlock(), false), this.decodedBuffer, 0);
        }
        else if (this.finalSegment) {
            this.decodedLength = this.decompressor.decompressFinal(this.decodeInput, 0, this.readFully(this.decodeInput, 0, this.availableInBlock(), false), this.decodedBuffer, 0);
        }
        else {
            this.decodedLength = this.decompressor.decompressContinued(this.decodeInput, 0, this.readFully(this.decodeInput, 0, this.availableInBlock(), false), this.decodedBuffer, 0);
        }
        this.updateConsumed();
        this.blockLength = this.decodedLength;
        this.decodedPos = 0;
        this.blockConsumed = 0;
        this.setState(2);
    }
    
    // Copies the rest of the current reply into the overflow buffer and restores the read position.
    public final boolean cacheRestOfBlock() throws SQLException, DrdaException {
        // Folds pending consumption, then returns at once when there is no current segment and no
        // chained one.
        this.updateConsumed();
        if (!this.chained && this.blockLength == 0) {
            return true;
        }
        if (this.overflow == null) {
            this.overflow = new OverflowBuffer(0);
        }
        // readHeader(true) inside the loop overwrites these fields and the header, so they are
        // saved here and restored at the end. The caller then continues in its current segment,
        // while later segments come back through refillBuffer from overflow.
        final int blockLength = this.blockLength;
        final int blockConsumed = this.blockConsumed;
        final boolean continued = this.continued;
        final boolean finalSegment = this.finalSegment;
        final boolean chained = this.chained;
        final boolean compressed = this.compressed;
        final int state = this.state;
        this.headerCopy[0] = this.header[0];
        this.headerCopy[1] = this.header[1];
        this.headerCopy[2] = this.header[2];
        this.headerCopy[3] = this.header[3];
        this.headerCopy[4] = this.header[4];
        this.headerCopy[5] = this.header[5];
        // On the first pass the rest of the current segment is copied without reading a new
        // header.
        boolean hasPending = this.availableInBlock() != 0;
        // Rebases an unfinished DSS to the caching point. With dssLength 100, dssStart 20 and
        // bufferPos 50, dssLength becomes 70 and dssStart 0. The lengths 32776 and 32772 are left
        // as they are.
        if (!this.isDssComplete()) {
            if (this.dssLength != 32776 && this.dssLength != 32772) {
                this.dssLength = (int)(this.dssLength - (this.bufferPos - this.dssStart));
            }
            this.dssStart = 0L;
        }
        // Each pass writes one header of 2 or 6 bytes and its payload to overflow.
        while (this.chained || hasPending || this.continued) {
            if (!hasPending) {
                this.resetBufferWindow();
                this.readHeader(true);
                this.overflow.write(this.header, 0, this.headerLength);
            }
            else {
                hasPending = false;
            }
            int availableInBlock = this.availableInBlock();
            // Bytes already drawn into writeBuffer are cached first, so they precede the socket
            // bytes that follow them.
            if (this.state == 3) {
                final int fromWrite = (availableInBlock <= this.writeLength - this.writePos) ? availableInBlock : (this.writeLength - this.writePos);
                this.overflow.write(this.writeBuffer, this.writePos, fromWrite);
                this.writePos += fromWrite;
                if (this.writePos == this.writeLength) {
                    this.state = this.previousState;
                }
                availableInBlock -= fromWrite;
            }
            // In state 2 no socket bytes are copied for the segment.
            if (this.state != 2) {
                if (this.bytesRead - this.readPos >= availableInBlock) {
                    this.overflow.write(this.socketBuffer, this.readPos, availableInBlock);
                    this.readPos += availableInBlock;
                    this.blockConsumed += availableInBlock;
                }
                else {
                    final int inSocket = this.bytesRead - this.readPos;
                    this.overflow.write(this.socketBuffer, this.readPos, inSocket);
                    this.fillSegment(availableInBlock - inSocket, true);
                    this.overflow.write(this.socketBuffer, this.readPos, availableInBlock - inSocket);
                    this.readPos += availableInBlock - inSocket;
                    this.blockConsumed += availableInBlock;
                }
            }
            this.finishBlock();
        }
        this.blockLength = blockLength;
        this.blockConsumed = blockConsumed;
        this.continued = continued;
        this.finalSegment = finalSegment;
        this.chained = chained;
        this.compressed = compressed;
        this.state = state;
        this.header[0] = this.headerCopy[0];
        this.header[1] = this.headerCopy[1];
        this.header[2] = this.headerCopy[2];
        this.header[3] = this.headerCopy[3];
        this.header[4] = this.headerCopy[4];
        this.header[5] = this.headerCopy[5];
        this.resetBufferWindow();
        return true;
    }
    
    /**
     * Writes the current DSS into target starting at offset and returns the new offset, or 0 when
     * nothing is left to read. The first segment gets its header plus the 4-byte length and code
     * point, and 4 more extended-length bytes when length is 32776. Continuations follow with
     * their own headers.
     */
    public final int writeDss(int offset, final int length, final int codePoint, final BinaryBuffer target) throws SQLException, DrdaException {
        if (this.available == 0 && !this.hasMoreData()) {
            return 0;
        }
        boolean first = true;
        // Snapshot of the header; later passes refresh bytes 0-1 and, for 6-byte headers, bytes
        // 2-5.
        final byte[] dssHeader = { this.header[0], this.header[1], this.header[2], this.header[3], this.header[4], this.header[5] };
        do {
            if (!first) {
                dssHeader[0] = this.header[0];
                dssHeader[1] = this.header[1];
                if (this.headerLength == 6) {
                    dssHeader[2] = this.header[2];
                    dssHeader[3] = this.header[3];
                    dssHeader[4] = this.header[4];
                    dssHeader[5] = this.header[5];
                }
            }
            // The payload written is already decoded, so the length and format nibble are
            // rewritten. With 100 bytes left, a 6-byte header and the first pass, the length is
            // 110 (0x006E), or 0x806E if continued. The low nibble of byte 3 becomes 3.
            if (this.compressed) {
                // rewrite the header for the uncompressed segment
                int segmentLength = this.availableInBlock() + this.headerLength;
                if (first) {
                    segmentLength += 4;
                }
                if (this.continued) {
                    segmentLength |= 0x8000;
                }
                dssHeader[0] = (byte)(segmentLength >>> 8);
                dssHeader[1] = (byte)segmentLength;
                dssHeader[3] = (byte)((this.header[3] & 0xF0) | 0x3);
            }
            offset += target.putBytes(offset, dssHeader, 0, this.headerLength);
            if (first) {
                first = false;
                target.putByte(offset++, (byte)(length >>> 8 & 0xFF));
                target.putByte(offset++, (byte)(length >>> 0 & 0xFF));
                target.putByte(offset++, (byte)(codePoint >>> 8 & 0xFF));
                target.putByte(offset++, (byte)(codePoint >>> 0 & 0xFF));
                if (length == 32776) {
                    target.putByte(offset++, (byte)(this.extendedLength >>> 24 & 0xFF));
                    target.putByte(offset++, (byte)(this.extendedLength >>> 16 & 0xFF));
                    target.putByte(offset++, (byte)(this.extendedLength >>> 8 & 0xFF));
                    target.putByte(offset++, (byte)(this.extendedLength >>> 0 & 0xFF));
                }
            }
            // Copies the segment's payload, refilling as needed, and stops early if no more data
            // arrives.
            int remaining = this.availableInBlock();
            while (remaining > 0) {
                if (this.available >= remaining) {
                    offset += target.putBytes(offset, this.buffer, this.bufferPos, remaining);
                    this.bufferPos += remaining;
                    this.available -= remaining;
                    remaining = 0;
                }
                else if (this.available > 0) {
                    final int chunk = this.available;
                    offset += target.putBytes(offset, this.buffer, this.bufferPos, chunk);
                    this.bufferPos += chunk;
                    this.available = 0;
                    remaining -= chunk;
                }
                else if (!this.hasMoreData()) {
                    break;
                }
            }
        } while (this.continued && this.hasMoreData());
        return offset;
    }
    
    /**
     * For length 32772 the DSS ends with a segment that is neither continued nor unfinished and
     * has nothing left. Otherwise the end is dssStart + dssLength, or dssStart + 4 +
     * extendedLength for 32776; with dssStart 10 and extendedLength 200 it is complete once
     * bufferPos reaches 214.
     */
    public final boolean isDssComplete() {
        if (this.dssLength == 32772) {
            if (!this.continued || this.finalSegment) {
                return this.availableInBlock() == 0;
            }
            return false;
        }
        else {
            long end;
            if (this.dssLength == 32776) {
                end = this.dssStart + 4L + this.extendedLength;
            }
            else {
                end = this.dssStart + this.dssLength;
            }
            if (end > this.bufferPos) {
                return false;
            }
            return true;
        }
    }
    
    protected boolean active = false;
    private byte[] headerCopy;
    
    @Override
    public final boolean isActive() {
        return this.active;
    }
    
    @Override
    public final void setActive(final boolean active) {
        this.active = active;
    }
    
    /**
     * Clears closed so reset and close work again after a reconnect.
     */
    @Override
    public final void onConnectionOpened(final ConnectionEvent connectionEvent) {
        this.closed = false;
    }
    
    @Override
    public final void onConnectionStarted(final ConnectionEvent connectionEvent) {
    }
    
    /**
     * Errors from close are dropped, since a listener callback cannot throw them.
     */
    @Override
    public final void onConnectionClosed(final ConnectionEvent connectionEvent) {
        try {
            this.close();
        }
        catch (DrdaException ex) {}
        catch (SQLException ex2) {}
    }
    
    @Override
    public final void onConnectionIdle(final ConnectionEvent connectionEvent) {
    }
    
    /**
     * Hex dump of data[start, end): 16 bytes per line, each line prefixed with the 8-digit hex
     * index of its first byte, so index 16 starts a line with 00000010.
     */
    private void dumpBytes(final PrintStream stream, final byte[] data, final int start, final int end) {
        int count = 0;
        for (int i = start; i < end; ++i) {
            if (count % 16 == 0) {
                stream.println();
                stream.format("%08x: ", i);
            }
            stream.format("%02x ", data[i]);
            ++count;
        }
        stream.println();
    }
    
    public int getAvailable() {
        return this.available;
    }
    
    public byte[] getBuffer() {
        return this.buffer;
    }
    
    /**
     * Together with getBuffer and getAvailable, this lets a caller read the window directly and
     * then report what it used through consume.
     */
    public int getOffset() {
        return this.bufferPos;
    }
    
    /**
     * Advances the window without bounds checks; updateConsumed later folds the move into the
     * block counters.
     */
    public void consume(final int count) {
        this.available -= count;
        this.bufferPos += count;
    }
    
    public abstract int readInt32() throws DrdaException, SQLException;
    
    public abstract long readInt64() throws DrdaException, SQLException;
    
    public abstract short readInt16() throws DrdaException, SQLException;
    
    public abstract int readFloatBits() throws DrdaException, SQLException;
    
    public abstract long readDoubleBits() throws DrdaException, SQLException;

    // The reader positions the cursor and LOB readers work with.
    private int savedPos;
    private int savedAvailable;

    /** True when the reply is used up: nothing is buffered and no further block is chained. */
    public boolean isEmpty() throws DrdaException {
        // isDone ignores the continuation flag, so an exhausted continued segment with no chain
        // also counts as empty.
        return this.available == 0 && this.isDone();
    }

    public boolean isTerminated() {
        return this.inputClosed;
    }

    /** Reads the rest of the reply, so that the next request starts clean. */
    public boolean finishReading() throws DrdaException, SQLException {
        // reset drains and clears; the result is true even when reset returns early because the
        // buffer is closed.
        this.reset();
        return true;
    }

    /**
     * Counts only the current window, not the whole segment or later segments.
     */
    public int remaining() {
        return this.available;
    }

    /** Whether bytes are buffered; with fetch set, the next block is read when none are. */
    public boolean containsData(boolean fetch) throws DrdaException, SQLException {
        return this.available > 0 || (fetch && this.hasMoreData());
    }

    /**
     * Saves only bufferPos and available; restoreMark is meaningful only while no refill or state
     * change has moved the window in between.
     */
    public void savePosition() {
        this.savedPos = this.bufferPos;
        this.savedAvailable = this.available;
    }

    public void restoreMark() {
        this.bufferPos = this.savedPos;
        this.available = this.savedAvailable;
    }

    /**
     * Only for its side effect: loading the next socket bytes or segment header; the result is
     * discarded.
     */
    public void advanceBuffer() throws DrdaException, SQLException {
        this.hasMoreData();
    }

    /**
     * caching forces any split-header fetch to the socket and leaves compressed payload undecoded.
     */
    public void positionOnData(boolean caching) throws DrdaException, SQLException {
        this.readHeader(caching);
    }

    /** Back to the first buffered byte. */
    public void rewind() {
        // Moves to index 0 of the current array and returns those bytes to available: bufferPos 30
        // with 10 available becomes 0 with 40.
        this.available += this.bufferPos;
        this.bufferPos = 0;
    }

    public void markStart() {
        // Bytes read before this call are no longer counted when updateConsumed folds consumption
        // into readPos and blockConsumed.
        this.markPos = this.bufferPos;
    }
}
