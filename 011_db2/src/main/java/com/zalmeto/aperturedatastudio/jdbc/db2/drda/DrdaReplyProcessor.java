/*
 * Reads DRDA replies for a DB2 connection and writes the statement request that comes before them,
 * as an abstract base for concrete reply processors. sendRequest claims the connection for this
 * processor's reader, flushes the writer and reads the next segment. processReplies then hands
 * each code point to processReply until the data runs out or a handler returns false. Server
 * errors are collected in pendingError and thrown when processReplies ends, while warnings go to
 * the ReplyContext. The read helpers pull column data across chained blocks and can send a
 * follow-up request when the buffered data runs out. Shared flags such as needsFlush, queryState
 * and cursorStatus link the writing side to the reading side.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.Workspace;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Class to process DRDA replies.
 */
public abstract class DrdaReplyProcessor extends Defaults {

    private static String footprint = "$Revision$";

    // translates code points and server values into message arguments
    public DrdaConstants messageCatalog;

    // Connection State
    public DrdaConnection connectionState;
    /**
     * Supplies the settings read here: bind type, the cursor reuse, chaining and SQLATTR switches,
     * the local flush deferral, the database name used in messages, and the warnings list.
     */
    public DB2ImplConnection implConn;

    // Server return code
    int returnCode;

    // set when the connection reports bind type 1
    public boolean serverSupportsFlag;

    // relational database name returned by the server
    String serverToken;

    // list of exceptions which have come back from server
    public SQLException pendingError;
    /**
     * Counts SQLCAs with a negative sqlcode other than -501, including those whose exception is
     * kept out of the chain; resetErrors sets it back to 0.
     */
    public int errorCount;

    // If an error or warning SQLCA was received
    public boolean errorReceived;

    // Indicates if the cursor may be reused
    public boolean cursorReuse;

    // set when the SQLCA carried a cursor status
    public boolean continueFlag;

    // If we are receiving a result set
    public boolean resultFlag;

    // current state of the query, one of the STATE_ constants
    public int queryState;

    // whether the statement still has to be written
    public boolean needsFlush;

    // keeps needsFlush set after an SQLCARD has been read
    public boolean keepPending;

    // state of cursor
    int cursorStatus;

    // length of resultset row
    int rowLength;
    /**
     * Set by processSqlca when an SQLCA supplies a row length; nothing in this class clears it
     * again.
     */
    public boolean hasRowLength;

    // count of outputs
    int outputCount;

    // cursor reuse is only requested while this is below 1
    public int sendCount = 0;

    // possible states of a query
    public static final short STATE_NONE = 0;
    /**
     * The constructor starts at STATE_NONE. processReplies moves to STATE_READY when the data runs
     * out with nothing left to write, processSqlca and the 9224 handler set STATE_DONE once a
     * cursor status is known, and processFetchRows falls back to STATE_READY on error 1001.
     */
    public static final short STATE_READY = 1;
    public static final short STATE_IN_PROGRESS = 2;
    public static final short STATE_DONE = 3;
    public static final short STATE_ERROR = 4;

    /**
     * Fetch mode of the query; a value other than 0 ends reply processing once a cursor status is known.
     */
    public int fetchMode;

    // Buffers to read and write from and to
    public DrdaBuffer reader;
    /**
     * Receives the blocks built by writeQueryBlock; sendRequest flushes it, and both methods reset
     * it when a step fails.
     */
    public DrdaWriter writer;

    // the package for this reply processor
    public PackageIdentifier packageDescriptor;

    // Indicates if this object was used to send a request
    public boolean sent;

    // sqlcode returned
    int sqlCode;

    // sqlstate of the returned sqlca
    byte[] sqlcaHeader;

    // message tokens returned in the sqlca
    byte[] errorData;

    // What encoding to use when converting error data
    CharConverter encoding;

    /**
     * Whether this reply processor handles processing for a local bound connection.
     */
    public boolean isLocal;

    // If we are processing a reply or not
    boolean processing = true;

    /**
     * If <code>true</code>, a null SQLCA sets the cursor status to 1.
     */
    public boolean deferResults = false;

    public boolean skipResults = false;

    int longDataCacheSize = -1;

    // set by an abort reply, replaces the chained errors of the following SQLCA
    private boolean pendingAbort = false;


    /**
     * Create a new service reply processor.
     *
     * @param implConn        connection that controls reply messages
     * @param connectionState current connection that associates with this reply
     * @param reader          data buffer to read from
     * @param writer          data buffer to write to
     */
    public DrdaReplyProcessor(DB2ImplConnection implConn,
                              DrdaConnection connectionState,
                              DrdaBuffer reader,
                              DrdaWriter writer) {
        // connectionState and implConn are dereferenced below (datatypeIndexer, getBindType), so
        // neither may be null; reader and writer are only stored.
        this.connectionState = connectionState;
        cursorStatus = 0;
        queryState = STATE_NONE;
        needsFlush = false;
        keepPending = false;
        fetchMode = 0;
        pendingError = null;
        this.reader = reader;
        this.writer = writer;
        this.sent = false;
        this.implConn = implConn;
        errorReceived = false;
        continueFlag = false;
        resultFlag = false;
        messageCatalog = connectionState.datatypeIndexer;
        outputCount = 0;
        // Sized for the five sqlstate bytes that processSqlca reads into it for each non-null
        // SQLCA.
        sqlcaHeader = new byte[5];
        // Evaluated once, so a later change to the connection's bind type is not seen by this
        // processor.
        serverSupportsFlag = (implConn.getBindType() == 1);
    }


    /**
     * Get the cursor status. Available after being read.
     */
    public int getCursorStatus() {
        // Holds 0 until processSqlca sets it, either from an SQLCA value of -1 or more, or to 1
        // for a null SQLCA when deferResults is set.
        return cursorStatus;
    }

    /**
     * Returns the length of a resultset row.
     * Available after having been read.
     */
    public int getRowLength() {
        return rowLength;
    }

    /**
     * Returns the current state of the query.
     */
    public int getQueryState() {
        return (queryState);
    }


    /**
     * Read data into the holder, as characters when it has a converter, else as bytes.
     *
     * @param readLength number of bytes to read, negative to read the chained stream
     */
    public void readData(DataHolder holder, int readLength, int columnLength) throws SQLException, DrdaException {

        // The holder's descriptor picks the path: a converter means character data decoded into a
        // CharBufferHolder, null means raw bytes copied into a BinaryBuffer.
        CharConverter cnv = holder.getDescriptor();
        if (cnv != null) {
            readDataCursor(holder, cnv, readLength, columnLength);
        } else {
            readDataBytes(holder, readLength, columnLength);
        }
    }

    /**
     * Read data by using a character converter.
     * This will always truncate a reused buffer.
     */
    private void readDataCursor(DataHolder holder, CharConverter cnv, int readLength, int columnLength)
            throws SQLException, DrdaException {

        // destOffset is advanced by whatever each write returns, so successive chunks land one
        // after another in the target buffer.
        long destOffset = 0;
        Workspace w = null;

        CharBufferHolder targetBuffer = holder.getUnicodeStream();
        if (targetBuffer == null) {
            // New value.
            if (columnLength > 0) {
                // A positive columnLength presizes the new buffer to half that count, e.g. a
                // 40-byte column gets a buffer built with 20.
                targetBuffer = new CharBufferHolder(columnLength / 2);
            } else {
                targetBuffer = new CharBufferHolder();
            }
        } else {
            // Re-use old object.
            try {
                // The holder's old buffer is truncated so the new value does not follow the old
                // one; a failing truncate is ignored and writing still starts at offset 0.
                targetBuffer.truncate();
            } catch (DrdaException de) {
            }
        }

        try {
            // The workspace is borrowed from the converter here and given back in the finally
            // block, also when reading fails.
            w = cnv.acquireWorkspace();

            int readStreaming = 0;
            int toRead = readLength;

            // A negative readLength switches to stream mode: the first pass takes what the current
            // block holds, and chained blocks are picked up as each one is used up.
            if (readLength < 0) {
                readStreaming = 1;
                toRead = reader.availableInBlock();
            }

            byte[] in = DrdaConstants.sharedBytes;
            int[] charsConsumed = new int[1];

            // Read until we have consumed enough.
            while (toRead > 0) {
                int bytesInBlock = reader.availableInBlock();
                // Each pass is capped by the smaller of the block's and the buffer's counts, then
                // by what is still owed. Example: 100 in the block, 60 buffered and 80 owed gives
                // a 60-byte pass.
                int bytesToWrite = (bytesInBlock < reader.available)
                        ? bytesInBlock : reader.available;

                bytesToWrite = (bytesToWrite < toRead) ? bytesToWrite : toRead;

                byte[] buf = reader.buffer;
                int writePos = reader.bufferPos;
                int bytesConsumed_lcl = 0;
                // A write can consume fewer bytes than it is offered, as charsConsumed reports, so
                // the inner loop keeps feeding the rest of the chunk until all of it is taken.
                do {
                    destOffset += targetBuffer.write(destOffset, buf, writePos,
                            bytesToWrite - bytesConsumed_lcl, w, charsConsumed);
                    writePos += charsConsumed[0];
                    bytesConsumed_lcl += charsConsumed[0];          // number raw data consumed this pass
                } while (bytesToWrite > bytesConsumed_lcl);

                toRead -= bytesConsumed_lcl;
                // The reader's position and count move only after conversion, so the reader and
                // toRead agree on how much of the value is left.
                reader.bufferPos += bytesConsumed_lcl;
                reader.available -= bytesConsumed_lcl;

                // In stream mode, a finished block whose continued flag is set loads the chained
                // block and restarts the count with its size; otherwise, when bytes are still owed
                // but the buffer is empty, hasMoreData refills it before the next pass.
                if (readStreaming != 0 && toRead == 0 && reader.continued) {
                    //we have more data chained to this block,
                    //so get it, because we are streaming
                    reader.hasMoreData();
                    toRead = reader.availableInBlock();
                } else {
                    //we do not have any more data in this block
                    if (toRead > 0 && reader.available == 0) {
                        reader.hasMoreData();
                    }
                }
            }

            // Terminate final encoding.
            w.convert(null, 0, 0, null, 0, 0, true);

            // The buffer is stored back even when it came from the holder, so a buffer created
            // above becomes the holder's value.
            holder.setUnicodeStream(targetBuffer);

        } catch (Exception e) {
            // Any failure, including an SQLException from the reader, leaves as a driver
            // SQLException: message 7122 with the exception's class name when it has no message,
            // otherwise a wrapped one.
            if (e.getMessage() == null) {
                String[] args = new String[1];
                args[0] = e.getClass().toString();
                throw connectionState.exceptions.create(7122, args);
            } else {
                throw connectionState.exceptions.wrap(e);
            }

        } finally {
            // Reset the character converter for later (re)use.
            if (w != null) {
                cnv.releaseWorkspace(w);
            }
        }
    }

    /**
     * Read data as raw bytes.
     */
    private void readDataBytes(DataHolder holder, int readLength, int columnLength)
            throws SQLException, DrdaException {

        // Works like readDataCursor, but copies bytes unchanged, so the number written is also the
        // number consumed.
        long destOffset = 0;
        BinaryBuffer targetBuffer = holder.getRawStream();

        if (targetBuffer == null) {
            // New value.
            if (columnLength > 0) {
                // A positive columnLength presizes the buffer to that many bytes; otherwise the
                // buffer's default size is used.
                targetBuffer = new BinaryBuffer(columnLength);
            } else {
                targetBuffer = new BinaryBuffer();
            }

        } else {
            // Re-use old object.
            try {
                targetBuffer.truncate();

            } catch (DrdaException de) {
                // Ignore.
            }
        }

        try {
            // Determine how much to read.
            int readStreaming = 0;
            int toRead = 0;
            if (readLength < 0) {
                readStreaming = 1;
                toRead = reader.availableInBlock();

            } else {
                toRead = readLength;
            }

            int writtenCount = 0;
            while (toRead > 0) {
                // Each pass offers the buffered remainder, up to the bytes still owed. The count
                // actually written moves the reader and the target offset.
                writtenCount = targetBuffer.write(destOffset,
                        reader.buffer, reader.bufferPos,
                        (reader.available < toRead) ? reader.available : toRead);
                reader.bufferPos += writtenCount;
                reader.available -= writtenCount;
                destOffset += writtenCount;
                toRead -= writtenCount;

                // Uses the same chaining rule as readDataCursor: stream mode follows continued
                // blocks, otherwise an empty buffer is refilled while bytes are still owed.
                if (readStreaming != 0 && toRead == 0 && reader.continued) {
                    //we have more data chained to this block,
                    //so get it, because we are streaming
                    reader.hasMoreData();
                    toRead = reader.availableInBlock();

                } else {
                    //we do not have any more data in this block
                    if (toRead > 0 && reader.available == 0) {
                        reader.hasMoreData();
                    }
                }
            }

            holder.setRawStream(targetBuffer);

        } catch (Exception e) {
            if (e.getMessage() == null) {
                String[] args = new String[1];
                args[0] = e.getClass().toString();
                throw connectionState.exceptions.create(7122, args);
            } else {
                throw connectionState.exceptions.wrap(e);
            }
        }
    }

    /**
     * Read Data bytes.
     *
     * @param fillIn        array to fill in, or null to skip the data
     * @param offset        offset into the array
     * @param bytesToRead   how many bytes to read
     * @param readStreaming is streaming and has chained continuation
     */
    public int readBytes(byte[] fillIn,
                         int offset,
                         int bytesToRead,
                         boolean readStreaming) throws SQLException, DrdaException {

        int totalWritten = 0;

        try {
            // Determine how much to read.
            int toRead = (readStreaming) ? reader.availableInBlock() : bytesToRead;

            // In stream mode the count starts from the current block and not from bytesToRead, so
            // the loop drains the whole chained value while bytesToRead limits what is copied.
            while (toRead > 0) {
                // Once bytesToRead reaches zero the rest is skipped. Example in stream mode: a
                // 100-byte block read with bytesToRead 30 copies 30 bytes, then skips the other 70
                // in the next pass.
                if (bytesToRead > 0) {
                    int writtenCount = 0;
                    if (fillIn == null) {
                        // Skip it.
                        reader.skipBytes((int) bytesToRead);
                        writtenCount = (int) bytesToRead;
                    } else {
                        // reader.readBytes reports how many bytes it copied, and that count drives
                        // all four counters below; the trailing skip is not added to the returned
                        // total.
                        writtenCount = reader.readBytes(fillIn, offset, bytesToRead);
                    }

                    bytesToRead -= writtenCount;
                    toRead -= writtenCount;
                    offset += writtenCount;
                    totalWritten += writtenCount;
                } else {
                    // Skip the rest.
                    reader.skipBytes((int) toRead);
                    toRead = 0;
                }

                if (readStreaming && toRead == 0 && reader.continued) {
                    //we have more data chained to this block,
                    //so get it, because we are streaming
                    reader.hasMoreData();
                    toRead = reader.availableInBlock();

                } else {
                    //we do not have any more data in this block
                    if (toRead > 0 && reader.available == 0) {
                        reader.hasMoreData();
                    }
                }
            }

        } catch (Exception e) {
            if (e.getMessage() == null) {
                String[] args = new String[1];
                args[0] = e.getClass().toString();
                throw connectionState.exceptions.create(7122, args);
            } else {
                throw connectionState.exceptions.wrap(e);
            }
        }

        // Return the total number of bytes read.
        return totalWritten;
    }

    /** Reads the bytes a reply context asks for, not streaming (see readBytes above). */
    public int readBytes(byte[] fillIn, int offset, int bytesToRead, ReplyContext context) throws SQLException, DrdaException {
        return readBytes(fillIn, offset, bytesToRead, false);
    }

    /**
     * Read Data chars.
     * This can be either a stream or fill an array.
     *
     * @param fillIn            which array to fill in
     * @param offset            offset into char array to place the next character
     * @param charsToRead       how many more characters to read
     * @param readStreaming     if in stream mode and is chained
     * @param streamLength      length of stream, -1 to use the bytes available in the block
     * @param byteConversionCnv converter to convert from a FDOCA stream to the given Java type
     */
    public int readChars(char[] fillIn,
                         int offset,
                         int charsToRead,
                         boolean readStreaming,
                         int streamLength,
                         CharConverter byteConversionCnv) throws SQLException, DrdaException {

        int totalWritten = 0;
        int toRead = 0;
        Workspace w = null;

        try {
            // The workspace is borrowed for the whole read and given back in the finally block.
            w = byteConversionCnv.acquireWorkspace();

            byte[] data = DrdaConstants.sharedBytes;
            // A streamLength of -1 starts from the current block's size; any other value is the
            // exact number of bytes to consume.
            if (streamLength == -1) {
                toRead = reader.availableInBlock();

            } else {
                toRead = streamLength;
            }

            while (toRead > 0) {
                int bytesInBlock = reader.availableInBlock();
                int bytesToWrite = (bytesInBlock < reader.available)
                        ? bytesInBlock : reader.available;

                bytesToWrite = (bytesToWrite < toRead) ? bytesToWrite : toRead;

                int totalRead = 0;
                // With no target array or no room left, the bytes are counted as read without
                // conversion, so the reader still moves past the rest of the value.
                if (fillIn == null || charsToRead <= 0) {
                    // We'll just skip it
                    totalRead = bytesToWrite;

                } else {
                    byte[] buf = reader.buffer;
                    int bufOffset = reader.bufferPos;

                    // Convert the available bytes.
                    w.convert(buf, bufOffset, bytesToWrite, fillIn, offset, charsToRead, false);
                    // convert stops when either the bytes or the charsToRead room run out;
                    // bytesConsumed and charsProduced report how far each side got.
                    totalRead = w.bytesConsumed();
                    bufOffset += totalRead;
                    bytesToWrite -= totalRead;

                    int charsWritten = w.charsProduced();
                    offset += charsWritten;
                    charsToRead -= charsWritten;
                    totalWritten += charsWritten;
                }

                // The reader advances by the bytes converted in this pass, which can be fewer than
                // were offered; the loop then comes round again on the same block.
                toRead -= totalRead;
                reader.bufferPos += totalRead;
                reader.available -= totalRead;
                if (readStreaming && toRead == 0 && reader.continued) {
                    //we have more data chained to this block,
                    //so get it, because we are streaming
                    reader.hasMoreData();
                    toRead = reader.availableInBlock();

                } else {
                    //we do not have any more data in this block
                    if (toRead > 0 && reader.available == 0) {
                        reader.hasMoreData();
                    }
                }
            }
            // Terminate final encoding.
            w.convert(null, 0, 0, null, 0, 0, true);

        } catch (Exception e) {
            if (e.getMessage() == null) {
                String[] args = new String[1];
                args[0] = e.getClass().toString();
                throw connectionState.exceptions.create(7122, args);
            } else {
                throw connectionState.exceptions.wrap(e);
            }

        } finally {
            // Reset the character converter for later (re)use.
            if (w != null) {
                byteConversionCnv.releaseWorkspace(w);
            }
        }

        // Return the total number of characters written to fillIn.
        return totalWritten;
    }

    /**
     * Called before a follow-up request is sent. Does nothing by default.
     */
    public void afterParse(ReplyContext context) throws SQLException {
    }

    /**
     * Write the SQLSTT for the statement, with the optional SQLATTR and cursor reuse requests.
     *
     * @param forExt when true, cursor reuse is not requested
     */
    public void writeQueryBlock(ReplyContext context, boolean forExt) throws SQLException {
        // The flags are worked out before the needsFlush test, so resultFlag is cleared even when
        // nothing is written.
        try {
            // ci is passed to each beginDss and goes up after every block begun with 64 as the
            // second argument. Example: with c2 and c1 both true the three blocks get 1, 2 and 3;
            // with neither, the statement gets 1.
            short ci = 1;
            resultFlag = false;
            boolean extDta = false;
            // Only a CursorReader has LOB columns to consider; any other processor counts as
            // having none.
            if (this instanceof CursorReader) {
                extDta = ((CursorReader) this).hasLobColumns;
            }
            // c2 decides whether attribute blocks are written. c1 decides whether cursor reuse is
            // requested and needs reuse and chaining enabled, cursorReuse set, no LOB columns,
            // sendCount below 1 and forExt false.
            boolean c2 = implConn.sqlAttrEnabled && implConn.cursorChainingEnabled
                    && implConn.drdaConnection.supportsExtendedCursors;
            boolean c1 = implConn.cursorReuseEnabled && implConn.cursorChainingEnabled && cursorReuse &&
                    !extDta && sendCount < 1 && !forExt;

            if (!needsFlush) {
                return;
            }

            int flag;
            // chained SQLATTR ahead of the statement
            if (c2) {
                flag = writer.beginDss((short) 1, (short) 64, ci++);
                int sqlattr1 = writer.beginCodePoint((short) 0x1055);

                // These attribute bytes are fixed. The reuse request below differs only in the
                // byte after 0x1187 (9 here, 3 there) and in the final int (0 here, 0x10000000
                // there).
                writer.writeShort(0x5);
                writer.writeShort(0x1187);
                writer.writeByte(0x9);
                writer.writeShort(8);
                writer.writeShort(0x1801);
                writer.writeInt(0xffffffff);
                writer.writeShort(8);
                writer.writeShort(0x1903);
                writer.writeInt(0);

                writer.endCodePoint(sqlattr1);
                writer.endDss(flag);
            }

            // c1 already includes !extDta, so the 64 form is picked exactly when a reuse request
            // follows the statement.
            if (c1 && !extDta) {
                flag = writer.beginDss((short) 1, (short) 64, ci++);
            } else {
                flag = writer.beginDss((short) 1, (short) 0, ci);
            }

            int sqlstt = writer.beginCodePoint((short) 0x2005);

            // A local bound connection writes the package name; any other connection writes the
            // section.
            if (isLocal) {
                writer.writePackageName(packageDescriptor);
            } else {
                writer.writeSection(packageDescriptor, false, false);
            }
            // From protocol version 7 on, raw package bytes saved by the 8539 handler are sent
            // back with a length of their size plus 4, which covers the length and code point
            // shorts. Example: 10 bytes are written with length 14.
            if (connectionState.protocolVersion >= 7 && packageDescriptor.rawBytes != null) {
                writer.writeShort(packageDescriptor.rawBytes.length + 4);
                writer.writeShort(0x215B);
                writer.writeBytes(packageDescriptor.rawBytes);
            }

            writer.endCodePoint(sqlstt);
            writer.endDss(flag);

            // With c2 the reuse request is another attribute block. Without c2, an empty block is
            // written and the connection's cursor registry and reused-cursor count are raised, so
            // they change only on that path.
            if (c1) {

                // request the reuse of the cursor
                if (c2) {
                    flag = writer.beginDss((short) 1, (short) 0, ci);

                    int sqlattr1 = writer.beginCodePoint((short) 0x1055);

                    writer.writeShort(0x5);
                    writer.writeShort(0x1187);
                    writer.writeByte(0x3);
                    writer.writeShort(8);
                    writer.writeShort(0x1801);
                    writer.writeInt(0xffffffff);
                    writer.writeShort(0x8);
                    writer.writeShort(0x1903);
                    writer.writeInt(0x10000000);

                    writer.endCodePoint(sqlattr1);
                    writer.endDss(flag);
                } else {
                    flag = writer.beginDss((short) 1, (short) 0, ci);
                    int sqlattr1 = writer.beginCodePoint((short) 0x200e);
                    writer.endCodePoint(sqlattr1);
                    writer.endDss(flag);

                    connectionState.cursorRegistry.addReference();
                    connectionState.implConn.reusedCursorCount++;
                }
            }

        } catch (Exception e) {
            // The writer is reset before rethrowing, and a failing reset is ignored so the
            // original failure is the one thrown.
            try {
                writer.reset();

            } catch (DrdaException de) {
                // Ignore.
            }

            // DrdaExceptions are wrapped into SQLExceptions; other exceptions are rethrown as
            // SQLException.
            if (e instanceof DrdaException) {
                throw connectionState.exceptions.wrap(e);
            } else {
                throw (SQLException) e;
            }
        }

        // Reached only after a successful write, so needsFlush stays set when writing fails.
        needsFlush = false;
    }

    /**
     * Block until we read len bytes.
     */
    public final void readFully(byte[] buf, int readOffset, int len, ReplyContext context)
            throws SQLException, DrdaException {
        // When the reader runs dry, afterParse, sendRequest and processReplies run in that order
        // to get more data, the same sequence used by processFetchRows.
        int loc = 0;
        int availableBytes = 0;
        while (len > 0) {
            if (!reader.hasMoreData()) {
                afterParse(context);
                sendRequest();
                processReplies(context);
            }

            availableBytes = reader.availableInBlock();
            loc = len < availableBytes ? len : availableBytes;

            // A block with nothing available reads nothing, and the loop tests hasMoreData again.
            if (loc > 0) {
                int l = reader.readBytes(buf, readOffset, loc);
                readOffset += l;
                len -= l;
            }
        }
    }

    /**
     * Makes sure that the given number of bytes of query data is available,
     * joining continued blocks or asking the server for more data when needed.
     *
     * @param newBufferSize the number of bytes needed
     */
    public final void processFetchRows(int newBufferSize, ReplyContext context) throws SQLException, DrdaException {
        // Returns at once when the current block already holds enough and is not continued; that
        // data is read in place.
        long bytesCopied = reader.availableInBlock();

        try {
            if (bytesCopied >= newBufferSize || reader.continued) {
                // For continued data the needed bytes are gathered into the reader's write buffer
                // across block boundaries, and setState(3) follows once enough are gathered.
                if (reader.continued) {
                    // The data is spread over several blocks.
                    boolean appendToCurr = false;
                    reader.resetWriteBuffer();

                    int availBytes = reader.availableInBlock();
                    int totalScanSize = 0;
                    boolean firstConsume = true;
                    // When the current block already holds enough, nothing is gathered,
                    // totalScanSize stays 0 and the method returns without changing state.
                    if (availBytes < newBufferSize) {
                        if (availBytes > 0) {
                            //we have some data left over from this block
                            reader.reserveWrite(availBytes);
                            totalScanSize = availBytes;
                            appendToCurr = true;
                        }

                        // Each pass first makes sure a block is ready. A finished, unchained
                        // reader sends a follow-up request. A fresh unchained block has its header
                        // read and must carry 9243, or error 1001 follows. A continued block only
                        // has its header read.
                        while (totalScanSize < newBufferSize) {
                            if (!reader.continued && reader.isDone()) {
                                afterParse(context);
                                sendRequest();
                                processReplies(context);
                            } else if (!reader.continued && reader.blockConsumed == 0) {
                                reader.updateConsumed();
                                reader.readHeader(false);
                                reader.readShort();
                                // the next block must hold query data
                                if (reader.readShort() != 9243) {
                                    throw new DrdaException(1001);
                                }
                            } else if (reader.continued && reader.blockConsumed == 0) {
                                reader.updateConsumed();
                                reader.readHeader(false);
                            } else if (reader.continued && reader.state == 2 && reader.availableInBlock() == 0) {
                                reader.updateConsumed();
                                reader.readHeader(false);
                                // firstConsume is false only for the fillBuffer call after an
                                // emptied continued block in state 2, and is set back to true
                                // after that call.
                                firstConsume = false;
                            }

                            // If the block holds more than is still needed, exactly the shortfall
                            // is reserved. Otherwise fillBuffer takes what it can and reports the
                            // count. Example: need 100, 30 gathered and 90 available: 70 are
                            // reserved and totalScanSize becomes 100.
                            if (reader.availableInBlock() > (newBufferSize - totalScanSize)) {
                                reader.reserveWrite(newBufferSize - totalScanSize);
                                totalScanSize = newBufferSize;
                            } else {
                                totalScanSize += reader.fillBuffer(appendToCurr,
                                        newBufferSize, firstConsume);
                                firstConsume = true;
                            }

                            appendToCurr = true;
                        }

                        reader.setState(3);
                        return;

                    }
                    if (totalScanSize > 0) {
                        reader.setState(2);
                        reader.reserveWrite(newBufferSize - totalScanSize);
                        reader.setState(3);
                        return;
                    }
                }
                return;
            }

            // Not enough data: continue the query and let the server send more.
            if (!reader.chained) {
                // With an unchained short block, the leftover bytes are moved into the write
                // buffer first. A follow-up request then brings more, and the shortfall is
                // reserved from it. Example: need 100 and 40 moved gives 60 reserved.
                if (bytesCopied != 0) {
                    bytesCopied = reader.fillWriteBuffer();
                }

                afterParse(context);
                sendRequest();
                processReplies(context);

                if (bytesCopied != 0) {
                    reader.reserveWrite((int) (newBufferSize - bytesCopied));
                    reader.setState(3);
                }
                return;

            }

            // Chained data that is not on a 9243 block is left alone.
            if (reader.codePoint != 9243) {
                return;
            }

            // An empty chained block only processes the replies; a negative count returns without
            // doing so.
            int availableBytes = reader.availableInBlock();
            if (availableBytes <= 0) {
                if (availableBytes == 0) {
                    processReplies(context);
                }
                return;
            }

            // The remaining bytes are reserved, the chained replies processed, and then the
            // shortfall is reserved from what they bring.
            reader.reserveWrite(availableBytes);
            processReplies(context);
            // Now get the rest.
            reader.reserveWrite(newBufferSize - availableBytes);
            reader.setState(3);

        } catch (DrdaException de) {
            // Error 1001, from checkLength or from the 9243 test, is not passed on: the query goes
            // back to STATE_READY. Other DrdaExceptions are rethrown, with an error already
            // collected from the server taking precedence.
            if (de.getErrorCode() != 1001) {
                if (pendingError == null) {
                    throw connectionState.exceptions.wrap(de);
                } else {
                    throw pendingError;
                }

            } else {
                queryState = STATE_READY;
            }
        }
    }

    /**
     * Send existing request to the DRDA server
     */
    public void sendRequest() throws SQLException {
        try {
            // The order matters: the connection is claimed, caching another reader's unread block,
            // before the request is flushed and the first reply segment is read into this reader.
            acquireConnection();
            writer.flush();
            reader.readNextSegment();

        } catch (SQLException sqle) {
            // SQLExceptions pass through unchanged; only other failures reset the writer and get
            // wrapped.
            throw sqle;

        } catch (Exception e) {
            try {
                writer.reset();

            } catch (DrdaException de) {
                // Ignore.
            }
            throw connectionState.exceptions.wrap(e);
        }
    }

    /**
     * Clear the pending errors.
     */
    public void resetErrors() {
        // Also clears pendingAbort, so a later SQLCA is not turned into the abort error.
        pendingError = null;
        errorCount = 0;
        pendingAbort = false;
    }

    /**
     * Make this processor's reader the active reader of the connection.
     */
    protected void acquireConnection() throws SQLException {
        try {

            // let the previously active reader keep its unread data
            if (connectionState.activeReader != null && connectionState.activeReader != reader
                    && !connectionState.activeReader.hasOverflow()) {
                // If the other active reader cannot cache the rest of its block, error 6091 is
                // thrown and this reader does not become active.
                boolean cached;
                try {
                    cached = connectionState.activeReader.cacheRestOfBlock();

                } catch (Exception e) {
                    throw connectionState.exceptions.annotate(connectionState.exceptions.wrap(e), 1, 6091);
                }

                if (!cached) {
                    throw connectionState.exceptions.create(6091);
                }
            }

            // reset runs each time. The protocol version and byte order are copied from the
            // connection only while input is open; a closed input is only reopened.
            reader.reset();
            if (!reader.inputClosed) {
                reader.connectionIndex = connectionState.protocolVersion;
                if (reader instanceof SwitchableByteOrderReader) {
                    ((SwitchableByteOrderReader) reader).isBigEndian = connectionState.isBigEndian;
                }
            } else {
                reader.inputClosed = false;
            }
            // This is the last step, so a failure above leaves the previous active reader in
            // place.
            connectionState.activeReader = reader;

        } catch (DrdaException de) {
            throw connectionState.exceptions.wrap(de);
        }
    }

    /**
     * Process server replies until the data runs out or a reply ends processing.
     * Errors are queued in pendingError and thrown at the end.
     */
    public void processReplies(ReplyContext context) throws SQLException {
        // Set on entry, so a nested call from the 8730 handler runs its own loop; the outer
        // handler then returns true and the outer loop goes on.
        processing = true;

        try {
            int codePoint;
            // We need to make sure we read all of the replies
            while (processing) {
                // Fewer than four bytes, with no chain, means no further 4-byte header is left, so
                // the loop ends. A finished query with a cursor status only clears continueFlag;
                // otherwise, with nothing left to write, the query becomes STATE_READY.
                if (reader.available < 4 && reader.availableInBlock() < 4 && !reader.chained) {
                    processing = false;
                    if (continueFlag && queryState == STATE_DONE) {
                        continueFlag = false;
                    } else if (!needsFlush) {
                        queryState = STATE_READY;
                    }
                } else {
                    codePoint = reader.readCodePoint();
                    // reader.dssLength is passed as the length; each handler uses the length minus
                    // the 4-byte header as the payload size.
                    processing = processReply(reader.dssLength, codePoint, context);
                }
            }

        } catch (DrdaException de) {
            throw connectionState.exceptions.wrap(de);
        } finally {
            // The collected error is thrown from finally, so it replaces any exception already in
            // flight. pendingError is not cleared here, so it is thrown again by the next call
            // unless resetErrors runs first.
            if (pendingError != null) {
                throw pendingError;
            }
        }
    }

    /**
     * Process the reply.
     *
     * @param length    length of the reply
     * @param codePoint codepoint of the reply
     * @return whether processing of replies should go on
     */
    public boolean processReply(int length, int codePoint, ReplyContext context) throws SQLException {
        try {
            // A length below 4 gives error 1001, which is wrapped into an SQLException at the end
            // of this method.
            checkLength(length - 4);
            switch (codePoint) {
                case 47: {
                    // byte order of the server
                    String byteOrderName = reader.readString(length - 4);
                    // The string is mapped by toSystemTypeByte, and only a switchable reader has
                    // its byte order changed.
                    byte byteOrder = connectionState.toSystemTypeByte(byteOrderName);
                    // Only a SwitchableByteOrderReader can switch byte order. A value of 0 from
                    // byteOrderFor means big endian.
                    if (reader instanceof SwitchableByteOrderReader) {
                        ((SwitchableByteOrderReader) reader).isBigEndian = byteOrder == 0;
                    }
                    return true;
                }

                case 53: {
                    // character sets used by the server
                    int remaining = length - 4;
                    do {
                        reader.skipBytes(2);
                        short ccsidType = reader.readShort();
                        short ccsid = reader.readShort();
                        remaining -= 6;
                        switch (ccsidType) {
                            // The three types set the server, graphic and mixed code page
                            // converters, found by the CCSID as a decimal string; a CCSID of 0
                            // keeps the current converter, and other types are ignored.
                            case 4508:
                                if (ccsid != 0) {
                                    connectionState.serverCodePageConverter =
                                            connectionState.codePageTable.getConverter(Integer.toString(ccsid));
                                }
                                break;
                            case 4509:
                                if (ccsid != 0) {
                                    connectionState.graphicCodePageConverter =
                                            connectionState.codePageTable.getConverter(Integer.toString(ccsid));
                                }
                                break;
                            case 4510:
                                if (ccsid != 0) {
                                    connectionState.mixedCodePageConverter =
                                            connectionState.codePageTable.getConverter(Integer.toString(ccsid));
                                }
                                break;
                            default:
                                break;
                        }
                    } while (remaining > 0);
                    return true;
                }

                case 4420:
                case 4683:
                case 8466:
                case 8467:
                case 8523:
                case 8528:
                case 8543:
                case 8728:
                    // ignore these code points
                    reader.skipBytes(length - 4);
                    return true;

                case 4425:
                    returnCode = reader.readShort();
                    return true;

                case 4435:
                    serverToken = reader.readString(length - 4);
                    return true;

                // Handlers of this form skip the payload and record a fixed message, replacing any
                // error collected earlier instead of chaining it.
                case 4624:
                    reader.skipBytes(length - 4);
                    pendingError = connectionState.exceptions.create(7006);
                    return true;

                case 4632:
                    reader.skipBytes(length - 4);
                    pendingError = connectionState.exceptions.create(7005);
                    return true;

                case 4636:
                    reader.skipBytes(length - 4);
                    pendingError = connectionState.exceptions.create(7002);
                    return true;

                case 4658: {
                    // The payload is a list of items, each with a 2-byte length that counts its
                    // own header and a 2-byte code point. Example: remaining 12 holding one
                    // 12-byte item drops to 12 - 4 - 8 = 0 and the loop ends.
                    int remaining = length - 4;
                    String[] args = new String[2];
                    do {
                        int codePtLen = reader.readShort();
                        short codePt = reader.readShort();
                        codePtLen = checkLength(codePtLen - 4);
                        remaining -= 4;
                        switch (codePt) {
                            case 4415:
                                // The one-byte value is turned into a name by codePointName for
                                // use as the first message argument.
                                args[0] = messageCatalog.codePointName(reader.readByte());
                                break;
                            case 4435:
                                serverToken = reader.readString(codePtLen);
                                args[1] = serverToken;
                                break;
                            default:
                                reader.skipBytes(codePtLen);
                                break;
                        }
                        remaining -= codePtLen;
                    } while (remaining > 0);
                    // serverToken is a field, so the test also sees a name kept from an earlier
                    // reply; 7124 is used when one is set, 7001 otherwise.
                    if (serverToken != null) {
                        pendingError = connectionState.exceptions.create(7124, args);
                        return true;
                    }
                    pendingError = connectionState.exceptions.create(7001, args);
                    return true;
                }

                // Uses the same item loop, but both arguments are plain strings and serverToken is
                // left alone, so message 7009 gets null for an item that is absent.
                case 4659: {
                    int remaining = length - 4;
                    String[] args = new String[2];
                    do {
                        int codePtLen = reader.readShort();
                        short codePt = reader.readShort();
                        codePtLen = checkLength(codePtLen - 4);
                        remaining -= 4;
                        switch (codePt) {
                            case 4397:
                                args[0] = reader.readString(codePtLen);
                                break;
                            case 4435:
                                args[1] = reader.readString(codePtLen);
                                break;
                            default:
                                reader.skipBytes(codePtLen);
                                break;
                        }
                        remaining -= codePtLen;
                    } while (remaining > 0);
                    pendingError = connectionState.exceptions.create(7009, args);
                    return true;
                }

                // Uses the same layout and choice as the 4658 handler, with messages 7123 and
                // 7007.
                case 4677: {
                    int remaining = length - 4;
                    String[] args = new String[2];
                    do {
                        int codePtLen = reader.readShort();
                        short codePt = reader.readShort();
                        codePtLen = checkLength(codePtLen - 4);
                        remaining -= 4;
                        switch (codePt) {
                            case 4415:
                                args[0] = messageCatalog.codePointName(reader.readByte());
                                break;
                            case 4435:
                                serverToken = reader.readString(codePtLen);
                                args[1] = serverToken;
                                break;
                            default:
                                reader.skipBytes(codePtLen);
                                break;
                        }
                        remaining -= codePtLen;
                    } while (remaining > 0);
                    if (serverToken != null) {
                        pendingError = connectionState.exceptions.create(7123, args);
                        return true;
                    }
                    pendingError = connectionState.exceptions.create(7007, args);
                    return true;
                }

                case 4680:
                    return true;

                // Item 12 gives the second argument as ", " plus the short in hex, e.g. 8464
                // becomes ", 2110".
                case 4684: {
                    int remaining = length - 4;
                    String[] args = new String[2];
                    do {
                        int codePtLen = reader.readShort();
                        short codePt = reader.readShort();
                        remaining -= 4;
                        codePtLen = checkLength(codePtLen - 4);
                        switch (codePt) {
                            case 12:
                                args[1] = ", " + Integer.toHexString(reader.readShort());
                                break;
                            case 4425:
                                reader.skipBytes(codePtLen);
                                break;
                            // The one-byte reason picks a catalog text for the first argument: 1
                            // to 6 share 7043, 7 to 11 share 7044, and 28 or any value not listed
                            // falls to 7062.
                            case 4426:
                                // reason the query could not be processed
                                switch (reader.readByte()) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7043, null);
                                        break;
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                        // For reasons 7 to 11, when a product id is known and the
                                        // platform name is QDB2 or QAS, error 7086 is recorded
                                        // instead, and since it is set, 7010 below does not
                                        // replace it.
                                        if (connectionState.hasProductId()
                                                && (connectionState.serverPlatformName.equalsIgnoreCase("QDB2")
                                                || connectionState.serverPlatformName.equalsIgnoreCase("QAS"))) {
                                            pendingError = connectionState.exceptions.create(7086);
                                            break;
                                        }
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7044, null);
                                        break;
                                    case 12:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7045, null);
                                        break;
                                    case 13:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7046, null);
                                        break;
                                    case 14:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7047, null);
                                        break;
                                    case 15:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7048, null);
                                        break;
                                    case 16:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7049, null);
                                        break;
                                    case 17:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7050, null);
                                        break;
                                    case 18:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7051, null);
                                        break;
                                    case 19:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7052, null);
                                        break;
                                    case 20:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7053, null);
                                        break;
                                    case 21:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7054, null);
                                        break;
                                    case 22:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7055, null);
                                        break;
                                    case 23:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7056, null);
                                        break;
                                    case 24:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7057, null);
                                        break;
                                    case 25:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7058, null);
                                        break;
                                    case 26:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7059, null);
                                        break;
                                    case 27:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7060, null);
                                        break;
                                    case 29:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7061, null);
                                        break;
                                    default:
                                        args[0] = connectionState.exceptions.getMessages().getCatalog().getText(7062, null);
                                        break;
                                }
                                break;
                            default:
                                reader.skipBytes(codePtLen);
                                break;
                        }
                        remaining -= codePtLen;
                    } while (remaining > 0);
                    // 7010, with SQLState 08001, is only created when no error is pending, so a
                    // 7086 set above, or an error left from an earlier reply, is kept.
                    if (pendingError == null) {
                        pendingError = connectionState.exceptions.create(7010, args, "08001");
                    }
                    return true;
                }

                case 4688:
                    reader.skipBytes(length - 4);
                    pendingError = connectionState.exceptions.create(7004);
                    return true;

                case 4689: {
                    // Item 12 is read as a short and named through codePointName for message 7008.
                    int remaining = length - 4;
                    String[] args = new String[1];
                    do {
                        int codePtLen = reader.readShort();
                        short codePt = reader.readShort();
                        codePtLen = checkLength(codePtLen - 4);
                        remaining -= 4;
                        switch (codePt) {
                            case 12:
                                args[0] = messageCatalog.codePointName(reader.readShort());
                                break;
                            default:
                                reader.skipBytes(codePtLen);
                                break;
                        }
                        remaining -= codePtLen;
                    } while (remaining > 0);
                    pendingError = connectionState.exceptions.create(7008, args);
                    return true;
                }

                case 4690: {
                    int remaining = length - 4;
                    String[] args = new String[1];
                    do {
                        int codePtLen = reader.readShort();
                        short codePt = reader.readShort();
                        codePtLen = checkLength(codePtLen - 4);
                        remaining -= 4;
                        switch (codePt) {
                            case 12:
                                args[0] = messageCatalog.codePointName(reader.readShort());
                                remaining -= 2;
                                break;
                            default:
                                reader.skipBytes(codePtLen);
                                remaining -= codePtLen;
                                break;
                        }
                    } while (remaining > 0);
                    pendingError = connectionState.exceptions.create(7012, args);
                    return true;
                }

                case 4691:
                    reader.skipBytes(length - 4);
                    pendingError = connectionState.exceptions.create(7034);
                    return true;

                // Uses the same pattern as the 4658 handler, with messages 7125 and 7003.
                case 4692: {
                    int remaining = length - 4;
                    String[] args = new String[2];
                    do {
                        int codePtLen = reader.readShort();
                        short codePt = reader.readShort();
                        codePtLen = checkLength(codePtLen - 4);
                        remaining -= 4;
                        switch (codePt) {
                            case 4415:
                                args[0] = messageCatalog.codePointName(reader.readByte());
                                break;
                            case 4435:
                                serverToken = reader.readString(codePtLen);
                                args[1] = serverToken;
                                break;
                            default:
                                reader.skipBytes(codePtLen);
                                break;
                        }
                        remaining -= codePtLen;
                    } while (remaining > 0);
                    if (serverToken != null) {
                        pendingError = connectionState.exceptions.create(7125, args);
                        return true;
                    }
                    pendingError = connectionState.exceptions.create(7003, args);
                    return true;
                }

                case 4703:
                    reader.skipBytes(length - 4);
                    pendingError = connectionState.exceptions.create(7011);
                    return true;

                // Two lengths are treated apart: 32776 skips reader.extendedLength bytes, and
                // 32772 discards the segment; any other length skips its payload.
                case 5228:
                    if (length == 32776) {
                        reader.skipBytes(reader.extendedLength);
                        return true;
                    }
                    if (length == 32772) {
                        reader.discardSegment();
                        return true;
                    }
                    reader.skipBytes(length - 4);
                    return true;

                case 6404: {
                    // A value of 99 only adds warning 7112 to the connection. Any other non-zero
                    // value throws 7090 at once with the value as its argument, instead of being
                    // queued like the other errors.
                    final int cmdCmSqlCode = reader.readInt();
                    if (cmdCmSqlCode == 99) {
                        connectionState.implConn.warnings.add(7112);
                        return true;
                    }
                    if (cmdCmSqlCode != 0) {
                        String[] args = new String[1];
                        args[0] = Integer.toString(cmdCmSqlCode);
                        throw connectionState.exceptions.create(7090, args);
                    }
                    return true;
                }

                case 7171:
                    // If the first short is 9223, the next one becomes reader.connectionIndex,
                    // which processSqlca compares with 7 to choose its layout; otherwise two bytes
                    // are skipped.
                    if (reader.readShort() == 9223) {
                        reader.connectionIndex = reader.readShort();
                        return true;
                    }
                    reader.skipBytes(2);
                    return true;

                case 8464:
                    reader.skipBytes(length - 4);
                    return true;

                case 8539:
                    // The package's byte array is reused when its size matches the payload, and
                    // replaced when it does not; writeQueryBlock sends these bytes back from
                    // protocol version 7.
                    if (packageDescriptor.rawBytes == null || packageDescriptor.rawBytes.length != length - 4) {
                        packageDescriptor.rawBytes = new byte[length - 4];
                    }
                    reader.readBytes(packageDescriptor.rawBytes, 0, length - 4);
                    return true;

                case 8707: {
                    reader.skipBytes(length - 4);
                    // Messages 7035, 7036 and 7015 take the database name in upper case and
                    // SQLState 08000.
                    String[] args = {implConn.databaseName.toUpperCase()};
                    pendingError = connectionState.exceptions.create(7035, args, "08000");
                    return true;
                }

                case 8708: {
                    reader.skipBytes(length - 4);
                    String[] args = {implConn.databaseName.toUpperCase()};
                    pendingError = connectionState.exceptions.create(7036, args, "08000");
                    return true;
                }

                case 8714:
                    reader.skipBytes(length - 4);
                    pendingError = connectionState.exceptions.create(7072);
                    return true;

                case 8717: {
                    int remaining = length - 4;
                    String[] args = new String[2];
                    do {
                        int codePtLen = reader.readShort();
                        short codePt = reader.readShort();
                        codePtLen = checkLength(codePtLen - 4);
                        remaining -= 4;
                        switch (codePt) {
                            case 4415:
                                args[0] = messageCatalog.codePointName(reader.readByte());
                                break;
                            case 4435:
                                serverToken = reader.readString(codePtLen);
                                args[1] = serverToken;
                                break;
                            default:
                                reader.skipBytes(codePtLen);
                                break;
                        }
                        remaining -= codePtLen;
                    } while (remaining > 0);
                    if (serverToken != null) {
                        pendingError = connectionState.exceptions.create(7126, args);
                    } else {
                        pendingError = connectionState.exceptions.create(7064, args);
                    }
                    // Marks the error, so the next negative SQLCA chained after it first replaces
                    // the whole chain with message 7064 (SQLState 40001, code -911).
                    pendingAbort = true;
                    return true;
                }

                case 8718:
                    reader.skipBytes(length - 4);
                    pendingError = connectionState.exceptions.create(7063);
                    return true;

                case 8721: {
                    reader.skipBytes(length - 4);
                    String[] args = {implConn.databaseName.toUpperCase()};
                    pendingError = connectionState.exceptions.create(7015, args, "08000");
                    return true;
                }

                case 8723:
                    reader.skipBytes(length - 4);
                    return true;

                case 8730:
                    // The payload is processed as a nested run of replies on the same reader; a
                    // pending error is already thrown from that nested call.
                    processReplies(context);
                    return true;

                case 8733:
                    reader.skipBytes(length - 4);
                    return true;

                case 8741: {
                    // The single byte of item 8515 picks SQLState 2D528 when it is 1 and 2D529
                    // otherwise, both with code -426. Without that item the error is created with
                    // code 0 and a null SQLState.
                    String sqlState = null;
                    int errorSqlCode = 0;
                    int remaining = length - 4;
                    do {
                        int codePtLen = reader.readShort();
                        short codePt = reader.readShort();
                        codePtLen = checkLength(codePtLen - 4);
                        remaining -= 4;
                        switch (codePt) {
                            case 8515:
                                if (reader.readByte() == 1) {
                                    sqlState = "2D528";
                                    errorSqlCode = -426;
                                    break;
                                }
                                sqlState = "2D529";
                                errorSqlCode = -426;
                                break;
                            default:
                                reader.skipBytes(codePtLen);
                                break;
                        }
                        remaining -= codePtLen;
                    } while (remaining > 0);
                    pendingError = connectionState.exceptions.create(errorSqlCode, null, sqlState, errorSqlCode);
                    return true;
                }

                case 9224:
                    // After the SQLCA, needsFlush is cleared unless keepPending holds it or a
                    // local connection defers its flush.
                    processSqlca(context);
                    if (!keepPending && (!isLocal || !implConn.localFlushDeferred)) {
                        needsFlush = false;
                    }
                    // With fetchMode 0 and a non-zero cursor status the query is done, and
                    // processing goes on only if continueFlag is set. Example: a null SQLCA with
                    // deferResults sets status 1 without continueFlag, so the reading stops.
                    if (fetchMode == 0 && cursorStatus != 0) {
                        queryState = STATE_DONE;
                        return continueFlag;
                    }
                    return true;

                // Session data Apache Derby servers send their own clients (isolation, schema): not used.
                case 0xC000:
                    reader.skipBytes(length - 4);
                    return true;

                default: {
                    // Unknown code points are skipped and reported as 7013, chained after any
                    // pending error, and returning false ends the loop in processReplies.
                    reader.skipBytes(length - 4);
                    String[] args = {messageCatalog.codePointName(codePoint)};
                    if (pendingError != null) {
                        pendingError.setNextException(connectionState.exceptions.create(7013, args));
                    } else {
                        pendingError = connectionState.exceptions.create(7013, args);
                    }
                    return false;
                }
            }
        } catch (DrdaException de) {
            throw connectionState.exceptions.wrap(de);
        }
    }

    /**
     * Reads a run of nested items and prints the FD:OCA description values it finds to standard
     * error.
     */
    private void dumpFdodsc(int length) throws DrdaException, SQLException {

        // The one-byte array keeps the final print valid when no item 16 arrives.
        byte[] FDODSC = new byte[1]; // Allocate at least something.
        int FDODSCOFF = 0, FDOPRMOFF = 0, FDOTRPOFF = 0;
        String crrvl = null;

        // Each pass reads one item header: 8472 and 8490 give ints, 8491 a short, 16 the raw bytes
        // and 4435 a string, and other items are skipped.
        for (; length > 0; length -= reader.dssLength - 4) {
            reader.readCodePoint();
            length -= 4;

            int len = reader.dssLength - 4;
            switch (reader.codePoint) {
                case 16:
                    FDODSC = new byte[checkLength(reader.dssLength - 4)];
                    reader.readBytes(FDODSC, 0, FDODSC.length);
                    break;
                case 4435:
                    crrvl = reader.readString(reader.dssLength - 4);
                    break;
                case 8472:
                    FDODSCOFF = reader.readInt();
                    break;
                case 8490:
                    FDOTRPOFF = reader.readInt();
                    break;
                case 8491:
                    FDOPRMOFF = reader.readShort();
                    break;
                default:
                    reader.skipBytes(reader.dssLength - 4);
                    break;
            }
        }

        // The ints print in decimal, and the bytes are shown through DrdaConstants.bytesToString.
        System.err.println(crrvl);
        System.err.format("FDODSCOFF=%d; FDOPRMOFF=%d; FDOTRPOFF=%d\n",
                FDODSCOFF, FDOPRMOFF, FDOTRPOFF);
        System.err.println("FDODSC=" + DrdaConstants.bytesToString(FDODSC, 0, FDODSC.length));
    }

    /**
     * Make this reader the active one and reset it, ignoring any errors.
     */
    public void releaseConnection() {
        try {
            // Failures from either step are dropped, so a caller gets no sign that the connection
            // could not be claimed.
            acquireConnection();
            reader.reset();
        } catch (DrdaException de) {
        } catch (SQLException se) {
        }
    }

    /**
     * Read an SQLCA and record the warning or error it carries.
     */
    public final void processSqlca(ReplyContext context) throws DrdaException {
        try {
            // A leading 0xFF marks a null SQLCA: nothing more is read, and only deferResults
            // changes state, setting cursorStatus to 1.
            int nullChecker = reader.readUnsignedByteAsShort();
            if (nullChecker == 0xFF) {
                // null SQLCA
                if (deferResults) {
                    cursorStatus = 1;
                }
            } else {
                // The code is a four-byte value read with readFloatBits and decides everything
                // below: positive codes give warnings, negative ones errors.
                sqlCode = reader.readFloatBits();
                errorData = null;

                // Five sqlstate bytes go into sqlcaHeader, and 8 bytes are skipped before the next
                // null indicator.
                reader.readBytes(sqlcaHeader, 0, 5);
                reader.skipBytes(8);
                nullChecker = reader.readUnsignedByteAsShort();
                if (nullChecker != 0xFF) {

                    // The layout depends on reader.connectionIndex: below 7 there are 18 extra
                    // bytes before the row length; from 7 on, a length-prefixed block after the
                    // fixed part is skipped.
                    if (reader.connectionIndex < 7) {
                        reader.skipBytes(18);
                    }

                    int ret1 = reader.readFloatBits();
                    reader.skipBytes(4);
                    int ret2 = reader.readFloatBits();
                    reader.skipBytes(23);

                    if (reader.connectionIndex >= 7) {
                        short lengthBinaryCrc = reader.readShort();
                        reader.skipBytes(checkLength(lengthBinaryCrc));
                    }

                    // ret1 is kept as rowLength. A ret2 of -1 or more becomes the cursor status
                    // and marks the query done, while lower values leave both alone. Example: ret2
                    // 0 sets cursorStatus 0 and STATE_DONE.
                    rowLength = ret1;
                    hasRowLength = true;
                    if (ret2 >= -1) {
                        cursorStatus = ret2;
                        queryState = STATE_DONE;
                        continueFlag = true;
                    }

                    // A non-zero first length means tokens in the mixed code page followed by two
                    // skipped bytes; a zero first length is followed by a second length for tokens
                    // in the server code page.
                    short len = reader.readShort();
                    // errorData is cleared for each SQLCA and only filled here. An SQLCA without
                    // tokens therefore has no tokens for the messages below.
                    if (len != 0) {
                        encoding = connectionState.mixedCodePageConverter;
                        // just store the message arguments, we will deal with them at the end
                        errorData = new byte[checkLength(len)];
                        try {
                            reader.readBytes(errorData, 0, len);
                        } catch (Exception xe) {
                            // ignored, the message arguments are optional
                        }
                        reader.skipBytes(2);
                    } else {
                        encoding = connectionState.serverCodePageConverter;
                        len = reader.readShort();
                        if (len != 0) {
                            // just store the message arguments, we will deal with them at the end
                            errorData = new byte[checkLength(len)];
                            reader.readBytes(errorData, 0, len);
                        }
                    }
                }

                // From protocol 7 a trailing byte follows; a non-null value with a non-negative
                // code records error 7088, replacing any earlier one.
                if (reader.connectionIndex >= 7) {
                    int sqlwarn0 = reader.readUnsignedByteAsShort();
                    if ((sqlwarn0 != 0xFF) && (sqlCode >= 0)) {
                        pendingError = connectionState.exceptions.create(7088);
                    }
                }
                if (sqlCode > 0) {
                    // Positive codes become warnings on the context, except 100, which adds none,
                    // and 802, which is both a pending error and a warning.
                    switch (sqlCode) {
                        case 20:
                            errorReceived = true;
                            context.addWarning(sqlCode, messageCatalog.splitTokens(errorData,
                                    18, (short) 255, encoding), connectionState.serverCodePageConverter.decode(sqlcaHeader, 0, 5), sqlCode);
                            break;
                        case 100:
                            // Code 100 clears needsFlush only when auto-close is off and the bind
                            // type is not 1, and it always clears keepPending.
                            if ((!connectionState.isAutoCloseEnabled()) &&
                                    (!serverSupportsFlag)) {
                                needsFlush = false;
                            }
                            keepPending = false;
                            break;
                        case 802:
                            pendingError = connectionState.exceptions.create(sqlCode, messageCatalog.splitTokens(errorData,
                                    18, (short) 255, encoding), connectionState.serverCodePageConverter.decode(sqlcaHeader, 0, 5), sqlCode);
                            errorReceived = true;
                            context.addWarning(sqlCode, messageCatalog.splitTokens(errorData,
                                    18, (short) 255, encoding), connectionState.serverCodePageConverter.decode(sqlcaHeader, 0, 5), sqlCode);
                            break;
                        default:
                            errorReceived = true;
                            ErrorInfo ei;
                            // Tokens are passed only for codes 10 to 1000, 4726 to 4800 and 20000
                            // to 30000; other codes give a null token list to buildErrorInfo.
                            if ((sqlCode >= 10 && sqlCode <= 1000)
                                    || (sqlCode >= 4726 && sqlCode <= 4800)
                                    || (sqlCode >= 20000 && sqlCode <= 30000)) {
                                ei = buildErrorInfo(sqlCode, messageCatalog.splitTokens(errorData, 18, (short) 255, encoding));
                            } else {
                                ei = buildErrorInfo(sqlCode, null);
                            }

                            context.addWarning(ei.errorCode, ei.tokens, connectionState.serverCodePageConverter.decode(sqlcaHeader, 0, 5), sqlCode);
                            break;
                    }
                } else if (sqlCode == -501) {
                    // -501 records no exception, is left out of errorCount, and only clears
                    // needsFlush.
                    needsFlush = false;
                } else if (sqlCode < 0) {
                    String sqlState = connectionState.serverCodePageConverter.decode(sqlcaHeader, 0, 5);
                    String[] errd = null;
                    try {
                        errd = messageCatalog.splitTokens(errorData, 18, (short) 255, encoding);
                    } catch (Exception e) {
                        // ignored, the message arguments are optional
                    }
                    SQLException ex = null;
                    // Some sqlstate and code pairs map to driver messages; -952 under 57014
                    // becomes 6078 with SQLState HY008 and no tokens. A matching sqlstate with
                    // another code leaves ex null for the generic path.
                    if (sqlState.equalsIgnoreCase("42601")) {
                        if (sqlCode == -7 && errd[0].equalsIgnoreCase("\n")) {
                            ex = connectionState.exceptions.create(7087, errd, sqlState, sqlCode);
                        }
                    } else if (sqlState.equalsIgnoreCase("57014")) {
                        if (sqlCode == -952) {
                            ex = connectionState.exceptions.create(6078, "HY008");
                        }
                    } else if (sqlState.equalsIgnoreCase("57011")) {
                        if (sqlCode == -954) {
                            ex = connectionState.exceptions.create(7106, errd, sqlState, sqlCode);
                        } else if (sqlCode == -964) {
                            ex = connectionState.exceptions.create(7105, errd, sqlState, sqlCode);
                        }
                    } else if (sqlState.equalsIgnoreCase("55006") && sqlCode == -950) {
                        ex = connectionState.exceptions.create(7111, errd, sqlState, sqlCode);
                    }

                    // -440 and -1776 are tested after the sqlstate table and override it; for -440
                    // a first token of "procedure" is replaced by the second token.
                    if (sqlCode == -440) {
                        if (errd[0].equalsIgnoreCase("procedure")) {
                            errd[0] = errd[1];
                        }
                        ex = connectionState.exceptions.create(sqlCode, errd, sqlState, sqlCode);
                    } else if (sqlCode == -1776) {
                        String[] ddbna = new String[]{implConn.databaseName.toUpperCase()};
                        ex = connectionState.exceptions.create(7036, ddbna, "08000", sqlCode);
                    } else if (ex == null) {
                        ex = buildSqlException(sqlCode, errd, sqlState, sqlCode);
                    }

                    // decide where the exception goes in the exception chain
                    if (pendingError == null) {
                        // The first error heads the chain. Later ones are appended, unless their
                        // code is -514 or -518 or their SQLState is 26501 or 07003; those are
                        // dropped but still counted.
                        pendingError = ex;
                    } else if (ex.getErrorCode() != -514 && !ex.getSQLState().equalsIgnoreCase("26501")
                            && ex.getErrorCode() != -518 && !ex.getSQLState().equalsIgnoreCase("07003")) {
                        // A pending abort replaces the chain collected so far with 7064 before the
                        // new error is appended.
                        if (pendingAbort) {
                            pendingError = connectionState.exceptions.create(7064, null, "40001", -911);
                            pendingAbort = false;
                        }
                        pendingError.setNextException(ex);
                    }
                    errorCount++;
                }
            }
        } catch (SQLException se) {
            // A failure while building the messages becomes the pending error itself;
            // DrdaExceptions from the reader still propagate to the caller.
            pendingError = se;
        }
    }

    /**
     * The first code picks the message through buildErrorInfo, the last is passed to create;
     * processSqlca gives the same value for both.
     */
    SQLException buildSqlException(int sqlCode, String[] errd, String sqlState, int sqlcode) {
        ErrorInfo ei = buildErrorInfo(sqlCode, errd);
        return connectionState.exceptions.create(ei.errorCode, ei.tokens,
                sqlState, sqlcode);
    }

    /**
     * Build the message id and arguments for an sqlcode. When the sqlcode has no message
     * of its own, a generic message is used with the sqlcode and the joined tokens as arguments.
     */
    private ErrorInfo buildErrorInfo(int sqlCode, String[] errd) {
        boolean emsgNotFound = false;
        try {
            // The lookup only tests whether catalog text exists for the code; a
            // MissingResourceException means it does not.
            connectionState.exceptions.getMessages().getCatalog().getText(sqlCode, null);
        } catch (MissingResourceException mre) {
            emsgNotFound = true;
        }

        int errorCode = sqlCode;
        String[] tokens = errd;

        if (emsgNotFound) {
            String errdMsg = null;
            if (errd != null && errd.length > 0) {
                // Null tokens are dropped and the rest joined with ", ", e.g. {"T1", null, "C2"}
                // gives "T1, C2".
                errdMsg = Arrays.stream(errd).filter(Objects::nonNull).collect(Collectors.joining(", "));
            }
            tokens = new String[]{Integer.toString(sqlCode), errdMsg};
            // Positive codes use 7065 without tokens or 7066 with them; zero and negative codes
            // use 7067 or 7068. Example: -999 with {"A"} and no catalog text gives 7068 with
            // {"-999", "A"}.
            if (sqlCode > 0) {
                errorCode = isBlank(errdMsg) ? 7065 : 7066;
            } else {
                errorCode = isBlank(errdMsg) ? 7067 : 7068;
            }
        }
        return new ErrorInfo(errorCode, tokens);
    }

    /**
     * A null token list gives null, and a list of only nulls joins to an empty string; both count
     * as blank.
     */
    private boolean isBlank(String errdMsg) {
        return errdMsg == null || errdMsg.isEmpty();
    }

    /**
     * A negative length raises DrdaException 1001, which processFetchRows turns into STATE_READY
     * and the other callers pass on or wrap.
     */
    private static int checkLength(int len) throws DrdaException {
        if (len < 0) {
            throw new DrdaException(1001);
        }
        return len;
    }

    /**
     * Pairs the message id picked by buildErrorInfo with the arguments for that message.
     */
    private class ErrorInfo {
        public ErrorInfo(int errorCode, String[] tokens) {
            this.errorCode = errorCode;
            this.tokens = tokens;
        }

        int errorCode;
        String[] tokens;
    }

}
