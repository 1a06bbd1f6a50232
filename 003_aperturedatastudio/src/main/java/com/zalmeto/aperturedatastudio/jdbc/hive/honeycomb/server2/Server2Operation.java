/*
 * Speaks the Thrift binary protocol of a HiveServer2-style service, writing requests to the
 * transport's write buffer (session) and parsing replies from its read buffer (reader) for
 * session, statement, fetch, metadata, catalog, token and status calls. Most calls run
 * resetReader, clear pendingError, ensureBuffer with a precomputed size, write the header and
 * fields, endStruct, then expectResponse and a loop over reply fields that skips unknown ones. An
 * execute-style reply becomes operationHandle through buildTokenPacket and sets needsFlush; fetch,
 * metadata, status, cancel and close requests reuse that handle. Parse errors wait in pendingError
 * until the reply's stop byte. useNewProtocol selects columnar row sets.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ColumnCollection;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.SaslQopWrapper;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveResultSet;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ValueBuffer;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.buffered.BufferedFetchOperation;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.BaseTransport;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.HiveThriftConstants;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.SocketReadBuffer;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ErrorLogger;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every request method here works through fields inherited from ResponseHandler: statement,
 * reader, session and hiveConnection. The constructor binds them to one transport, and
 * getColumnType and bufferResultRows may later point reader at another buffer.
 */
public class Server2Operation extends ResponseHandler {

    @SuppressWarnings("unused")
    private static String footprint = "$Revision$";

    /**
     * Chunk size bufferResultRows uses to copy long values. outBuffer also starts at four times
     * this, 1024 bytes.
     */
    static final int BUFFER_SIZE = 256;
    /**
     * Set by readInfoMessages, readErrorStatus or expectResponse while a reply is parsed. Each
     * request clears it first, and the parse loops throw it only at the reply's stop byte, so the
     * stream is left at a message boundary.
     */
    protected SQLException pendingError;
    /**
     * Scratch space for encoded SQL text, credentials, the open-session payload and the 12-byte
     * pattern that readColumnsDescriptor matches. It is replaced by a larger array when needed and
     * never shrunk.
     */
    protected byte[] outBuffer;
    /**
     * Value reader for the older row-by-row layout. executeWithParams or executeShow creates it on
     * first use, and it is reused after that.
     */
    private TextColumn textChunkReader;
    static final byte TYPE_TAG = (byte)0x09;

    /**
     * fetchDone, resultStream and streamOffset are shared with the inner ResultStream; startStream
     * resets the offset and the done flag.
     */
    boolean fetchDone;
    ResultStream resultStream;
    int streamOffset;
    /**
     * True while enableSecurity has wrapped the buffers. While it is set, readWithTimeout does not
     * call the base implementation.
     */
    boolean batchMode;
    /**
     * Serialized operation handle bytes, built by buildTokenPacket from an execute-style reply.
     * Requests write it right after their own struct field header.
     */
    protected byte[] operationHandle;
    /**
     * True once buildTokenPacket has built a handle that has not been closed. While it is set,
     * executeSql, getMetadata, getDelegationToken and sendTokenRequest call closeResponse first.
     */
    protected boolean needsFlush;
    public static final int FETCH_LIMIT = 50;
    /**
     * Fixed in the constructor. It chooses columnar parsing (row set field 3) over the older row
     * list (field 1) in every fetch path.
     */
    boolean useNewProtocol;

    /**
     * Columnar string readers for describe and show results under the new protocol, each created
     * with 4096 bytes per column. The second and third are created together, and only when a
     * three-column describe reply arrives.
     */
    private StringColumn primaryChunk;
    private StringColumn secondChunk;
    private StringColumn thirdChunk;
    /**
     * Row count of the last columnar batch read by setDone. Under the new protocol,
     * readWithTimeout skips the base call while this is nonzero.
     */
    int lastRowCount;

    /**
     * Filled only while a get-delegation-token reply is parsed. getDelegationToken resets it to
     * null at the start and returns it at the end.
     */
    private String delegationToken = null;
    /**
     * The two binary fields of the handle identifier from the last execute-style reply. Each array
     * is kept when the next value has the same length and replaced otherwise.
     */
    byte[] tokenIdBytes;
    byte[] tokenPasswordBytes;

    /**
     * Create a Server2 Operation component
     * @param transport the socket transport
     * @param statement the statement being executed
     */
    public Server2Operation(
            BaseTransport transport
            , HoneycombStatement statement
            ) {

        super();

        this.statement = statement;
        hiveConnection = transport.connectionSettings;
        reader = transport.getReadBuffer();
        session = transport.getWriteBuffer();
        // Starts at 1024 bytes. executeSql, configure and clearResults grow it when their encoded
        // data would not fit.
        outBuffer = new byte[BUFFER_SIZE * 4];

        // The check compares ordinals, so any protocol version declared at or after
        // QE_HIVE_CLI_SERVICE_PROTOCOL_V6 in the enum selects the columnar layout. The enum must
        // therefore stay in ascending version order.
        useNewProtocol = this.statement.connection.connectionSettings.protocolVersion.ordinal() >=
                HiveThriftConstants.ProtocolVersion.QE_HIVE_CLI_SERVICE_PROTOCOL_V6.ordinal();

    }

    /**
     * Resets the write buffer and reserves the exact request size that each caller computes
     * beforehand. The length formula before each call must match the bytes written after it.
     */
    protected void ensureBuffer(int bytes) throws SQLException {

        this.session.reset();
        this.session.ensureCapacity(bytes);

    }

    /**
     * Consumes the frame length that comes before each reply, so expectResponse can read the
     * message header next.
     */
    protected void beginResponse() throws SQLException {
        this.reader.readPacketLength();
    }

    @Override
    public void setReader(PacketReader reader) {
        this.reader = reader;
    }

    /**
     * Sends CloseOperation for operationHandle and reads its reply. It returns at once when
     * needsFlush is false, so calling it twice sends only one close.
     */
    @Override
    public void closeResponse() throws SQLException {

        if (!this.needsFlush) {
            return;
        }

        this.resetReader();
        // The count is the header, the 4-byte allowance added after every call header, 3 bytes for
        // the struct field header, the handle, and two stop bytes. With a 65-byte handle that is
        // the header length plus 74.
        int length = HiveThriftConstants.CLOSE_OPERATION_CALL_HEADER.length + 4 + 3
                + this.operationHandle.length
                + 1 + 1 /* closing of arguments (0x00), end of operation (0x00) */
                ;
        this.pendingError = null;
        this.ensureBuffer(length);
        this.session.writeBytes(HiveThriftConstants.CLOSE_OPERATION_CALL_HEADER.length, HiveThriftConstants.CLOSE_OPERATION_CALL_HEADER);
        this.session.startStruct();
        this.session.writeByte((byte) 12); // Field 1: Operation Handle structure
        this.session.writeShort((short) 1); //  - field id
        this.session.writeBytes(this.operationHandle.length, this.operationHandle); //  - field value

        this.session.writeByte((byte) 0); // end of Operation Handle structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();
        // Cleared before the reply is read, so a failed reply is not followed by a second close
        // attempt from the next executeSql.
        this.needsFlush = false;

        this.expectResponse(HiveThriftConstants.CLOSE_OPERATION_METHOD_NAME);

        // Field 0 of the reply struct is the result struct, and its status field goes to
        // readInfoMessages. The method returns at the outer stop byte without throwing
        // pendingError, so an error status from the close is not raised here.
        outer:
        while (true) {

            byte tag = this.reader.readByte();
            if (0 == tag) {
                return; // we are done. tag is 0x00
            }

            switch (this.reader.readShort()) {

                case 0 : // success

                    if (12 == tag) {

                        while (true) {

                            byte fieldType = this.reader.readByte();
                            if (0 == fieldType) {
                                continue outer;
                            }

                            switch (this.reader.readShort()) {

                                case 1 : // status

                                    if (12 == fieldType) {
                                        this.readInfoMessages();
                                        continue;
                                    }
                                    break;

                                default:
                                    break;

                            }

                            this.reader.skipValue(false, tag);

                        }

                    }

                    this.reader.skipValue(false, tag);
                    continue;

                default :

                    this.reader.skipValue(false, tag);
                    continue;

            }

        }

    }

    /**
     * Finishes reading a result set before its operation is closed. When reader.bufferType is 0,
     * the rest of the reply is consumed: isImpala connections call setStreaming count times with
     * readNext true only on the last call (count 3 gives false, false, true), and other
     * connections drain it with readWithTimeout. Otherwise the reader is pointed back at the
     * connection's read buffer.
     */
    @Override
    public void setFetchWindow(
            HiveResultSet resultSet
            , int count
            , int limit
            , boolean drainResult
            ) throws SQLException {

        if (this.reader.bufferType == 0) {

            if (((HiveConnection)this.statement.conn).isImpala) {
                while (count-- > 0) {
                    this.setStreaming(count == 0);
                }
            } else {
                this.readWithTimeout();
            }

            // Runs only after the row data has been consumed, so the CloseOperation reply is read
            // from a stream positioned at a message boundary.
            this.closeResponse();

            this.statement.connection.connectionSettings.sessionHelper = null; // The result set is done being read, so allow it to be garbage collected

        } else {
            this.setReader(this.reader.connection.getReadBuffer());
        }
    }

    /**
     * Sends ExecuteStatement for sql and parses the reply with fetchResults. That reply may build
     * a new operation handle and close it again when the statement type does not keep it open.
     */
    @Override
    public void executeSql(String sql) throws SQLException {

        boolean cancellable = this.statement.cancellable;
        // Any open previous operation is closed first, so its handle is released before this reply
        // overwrites operationHandle.
        if (this.needsFlush) {
            this.closeResponse();
        }

        this.resetReader();

        this.statement.canceled = false;
        // Worst-case encoded size at bufferSize bytes per char: 100 chars with bufferSize 3
        // reserve 300 bytes.
        int length = sql.length()*this.session.connection.bufferSize;
        // With 300 bytes needed, the default 1024-byte buffer is kept. A need of 1100 would be
        // rounded up to 1152.
        if (length > this.outBuffer.length) {
            this.outBuffer = new byte[(length + 63) & ~63]; // round up to the nearest multiple of 64
        }
        int encodedLength;
        try {
            encodedLength = this.session.connection.configProvider.encode(sql, this.outBuffer, 0);
        } catch (ConversionException bce) {
            throw this.session.connection.exceptions.wrapError(bce);
        }
        // The total is the header plus 4, the session handle field (1 type byte, 2 id bytes, the
        // handle), the SQL string field (1 + 2 + a 4-byte length + the bytes), the 9-byte empty
        // map from writeHeader, and two stop bytes. A 54-byte handle and 20 encoded bytes give the
        // header length plus 99.
        length = HiveThriftConstants.EXECUTE_STATEMENT_CALL_HEADER.length + 4 + 1 + 2 + this.session.sessionHandle.length
                              + 1 + 2 + 4 + encodedLength /* sql statement */
                              + 9 /* empty conf overlay map */
                              + 1 + 1 /* closing of arguments (0x00), end of operation (0x00) */
                              ;

        // The optional bool field 4 costs 1 type byte, 2 id bytes and 1 value byte.
        if (cancellable) {
              length += 4;
        }

        this.pendingError = null;
        this.ensureBuffer(length);
        this.session.writeBytes(HiveThriftConstants.EXECUTE_STATEMENT_CALL_HEADER.length, HiveThriftConstants.EXECUTE_STATEMENT_CALL_HEADER);
        this.session.startStruct();
        this.session.writeByte((byte) 12); // field 1: session handle
        this.session.writeShort((short) 1); //  - field id
        this.session.writeBytes(this.session.sessionHandle.length, this.session.sessionHandle); //  - struct
        this.session.writeByte((byte) 11); // field 2: sql statement
        this.session.writeShort((short) 2); //  - field id
        this.session.writeInt(encodedLength); // - length
        this.session.writeBytes(encodedLength, this.outBuffer); // - bytes
        // Field 3 is written as an empty string-to-string map of 9 bytes.
        writeHeader((short) 3); // field 3: empty map
        if (cancellable) {
            this.session.writeByte((byte) 2); // field 4: boolean
            this.session.writeShort((short) 4); //  - field id
            this.session.writeByte((byte) 0x01); //  - val - true
        }
        this.session.writeByte((byte) 0); // end of structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();
        // Reads the ExecuteStatement reply right away, so the handle and needsFlush are settled
        // before executeSql returns.
        this.fetchResults();
    }

    /**
     * Runs "describe" or "describe formatted" on a table and appends each row's column name, type
     * and comment to names, types and descriptions. types and descriptions may be null to leave
     * them out. The return value is the number of rows read.
     */
    @Override
    public int executeWithParams(
            String sql
            , ArrayList<String> names
            , ArrayList<String> types
            , ArrayList<String> descriptions
            , boolean extended
            ) throws SQLException {

        this.resetReader();
        this.pendingError = null;

        // Quotes the table under the connection's schema: schema sales and table orders give
        // `sales`.`orders`.
        if (null != this.statement.connection.connectionSettings.schemaName) {
            sql = '`' + this.statement.connection.connectionSettings.schemaName + "`.`" + sql + '`';
        }

        // get the column descriptions
        if (this.useNewProtocol) {

            this.executeSql((extended ? "describe formatted " : "describe ") + sql);

            if (null == this.primaryChunk) {
                this.primaryChunk = new StringColumn(this.statement
                        , (BufferOptions) null // not managing
                        ,  4096 // 4k per column
                        );
            }

            int totalRows = 0;

            while (true) {

                // Sends FetchResults for up to 1024 rows. Under the new protocol it returns once
                // the empty row list is read, leaving the reader at the columns field, whose
                // header is checked next.
                this.getColumnType(1024);

                int tag;
                // The header must be list field 3 of structs, and tag holds the column count: 1
                // means one tab-separated column, and 3 means name, type and comment as separate
                // columns. Any other header ends the loop, and the reply is drained before error
                // 7001 is thrown.
                if (15 != this.reader.readByte()
                     || 3 != this.reader.readShort()
                     || 12 != this.reader.readByte()
                     || (tag = this.reader.readInt()) != 1 && tag != 3) {
                    break;
                }

                // The first column's reader returns the batch's row count and positions itself at
                // row 0. With three columns, the other two readers are then positioned at row 0 as
                // well, the third with true as the last column.
                int rowCount = this.primaryChunk.readValue(0, extended);
                if (3 == tag) {
                    if (null == this.secondChunk) {
                        this.secondChunk = new StringColumn(this.statement
                                , (BufferOptions) null // not managing
                                ,  4096 // 4k per column
                                );
                        this.thirdChunk = new StringColumn(this.statement
                                , (BufferOptions) null // not managing
                                ,  4096 // 4k per column
                                );
                    }
                    this.secondChunk.readValue(0, false);
                    this.thirdChunk.readValue(0, true);
                }

                if (rowCount > 0) {

                    totalRows += rowCount;

                    // With one column, each value is split at tabs and trimmed: id, int and key
                    // joined by tabs give name id, type int and comment key. A null value adds
                    // empty strings, so the three lists stay the same length.
                    if (1 == tag) {

                        // single tab separated column
                        int row = 0;
                        while (true) {

                            String value = this.primaryChunk.readString(1023, this.statement.conn.exceptions);
                            String[] parts = (null == value) ? null : value.split("\t");
                            names.add((null != parts && parts.length != 0 && null != parts[0]) ? parts[0].trim() : "");

                            if (null != types) {
                                types.add((null != parts && parts.length > 1 && null != parts[1]) ? parts[1].trim() : "");
                            }

                            if (null != descriptions) {
                                descriptions.add((null != parts && parts.length > 2 && null != parts[2]) ? parts[2].trim() : "");
                            }

                            // Stops after rowCount values; the reader is advanced only for the
                            // rows that remain.
                            if (++row == rowCount) {
                                break;
                            }

                            // read the next row
                            this.primaryChunk.readValue(row, true);

                        }

                    } else {

                        // With three columns, the readers advance in step and a null value becomes
                        // an empty string. When types or descriptions is null, that column's
                        // reader is neither read nor advanced.
                        int row = 0;
                        while (true) {

                            String value = this.primaryChunk.readString(1023, this.statement.conn.exceptions);
                            names.add((null == value) ? "" : value);

                            if (null != types) {
                                value = this.secondChunk.readString(1023, this.statement.conn.exceptions);
                                types.add((null == value) ? "" : value);
                            }

                            if (null != descriptions) {
                                value = this.thirdChunk.readString(1023, this.statement.conn.exceptions);
                                descriptions.add((null == value) ? "" : value);
                            }

                            if (++row == rowCount) {
                                break;
                            }

                            // read the next row
                            this.primaryChunk.readValue(row, false);
                            if (null != types) {
                                this.secondChunk.readValue(row, false);
                            }
                            if (null != descriptions) {
                                this.thirdChunk.readValue(row, true);
                            }

                        }

                    }

                }

                // end of long tag
                if ((0 != this.reader.readByte()) || (0 != this.reader.readByte()) || (0 != this.reader.readByte())) {
                    throw this.statement.connection.exceptions.createError(7001);
                }

                // A batch of fewer than 1024 rows is the last one. For example, 2500 rows arrive
                // as 1024, 1024 and 452, and the method closes the operation and returns 2500
                // after the third fetch.
                if (rowCount < 1024) {
                    this.closeResponse();
                    return totalRows;
                }

            }

            // Reached only through the header check's break: the rest of the reply is drained
            // before the error is thrown.
            this.readWithTimeout();
            throw this.statement.connection.exceptions.createError(7001);

        }

        // older protocol
        if (null == this.textChunkReader) {
            this.textChunkReader = new TextColumn(this.statement
                , (BufferOptions) null // not managing
                , 4096 // 4k per column
                );
        }

        this.executeSql((extended ? "describe formatted " : "describe ") + sql);

        int totalRows = 0;

        // Under the older protocol, getColumnType returns each batch's row count, and a count of 0
        // ends the loop.
        for (int rowCount = this.getColumnType(Integer.MAX_VALUE); rowCount != 0; rowCount = this.getColumnType(Integer.MAX_VALUE)) {

            totalRows += rowCount;

            for (int i = 0; i < rowCount; ++i) {

                // Each row must begin with list field 1 holding exactly three struct values: name,
                // type and comment.
                if ((15 != this.reader.readByte()) || (1 != this.reader.readShort()) ||
                    (12 != this.reader.readByte()) || (3 != this.reader.readInt())) {

                    this.readWithTimeout();
                    throw this.statement.connection.exceptions.createError(7001);

                }

                // All three values are read even when types or descriptions is null, so the reader
                // stays aligned on the next row. The last read passes true.
                this.textChunkReader.readValue(1, false);
                names.add(this.textChunkReader.readString(1024, this.statement.conn.exceptions).trim());

                this.textChunkReader.readValue(1, false);
                if (null != types) {
                    if (this.textChunkReader.isNull()) {
                        types.add("");
                    } else {
                        types.add(this.textChunkReader.readString(1024, this.statement.conn.exceptions).trim());
                    }
                }

                this.textChunkReader.readValue(1, true);
                if ((null != descriptions)) {
                    if (this.textChunkReader.isNull()) {
                        descriptions.add("");
                    } else {
                        descriptions.add(this.textChunkReader.readString(1024, this.statement.conn.exceptions).trim());
                    }
                }

            }

            // end of long tag
            if ((0 != this.reader.readByte()) || (0 != this.reader.readByte()) || (0 != this.reader.readByte())) {
                throw this.statement.connection.exceptions.createError(7001);
            }

        }

        this.closeResponse();
        return totalRows;

    }

    /**
     * Despite its name, this sends FetchResults for up to rows rows on operationHandle and parses
     * the reply up to the row data. It returns the row count, or 1 under the new protocol whenever
     * the row list is empty, and leaves the reader at the first row or column. A reply with no
     * result field returns 0.
     */
    @Override
    public int getColumnType(
            int rows
            ) throws SQLException {

        int count = 0;
        HiveConnection sessionParent = this.session.connection.connectionSettings;

        HiveResultSet resultSet = sessionParent.sessionHelper;
        HiveResultSet operationResultSet = sessionParent.operationHelper;
        // When a different result set was the last to read this connection, resetReader runs
        // before this fetch takes over the shared transport.
        if ((null != resultSet) && (null != operationResultSet) && resultSet != operationResultSet) {
            this.resetReader();
        }
        // The fetch always reads from the transport directly. sessionHelper is set to
        // operationHelper to record which result set now owns the reader.
        this.reader = sessionParent.transport.getReadBuffer();
        sessionParent.sessionHelper = sessionParent.operationHelper;

        // Besides the header and the handle, the orientation i32 field takes 7 bytes (1 + 2 + 4)
        // and the max-rows i64 field takes 11 (1 + 2 + 8).
        int length = HiveThriftConstants.FETCH_RESULTS_CALL_HEADER.length + 4 + 3 + this.operationHandle.length
                            + 7 /* fetch orientation */ + 11 /* max rows */ + 1 + 1 /* closing of arguments (0x00), end of operation (0x00) */
                            ;

        this.pendingError = null;
        this.ensureBuffer(length);
        this.session.writeBytes(HiveThriftConstants.FETCH_RESULTS_CALL_HEADER.length, HiveThriftConstants.FETCH_RESULTS_CALL_HEADER);
        this.session.startStruct();
        this.session.writeByte((byte) 12); // Field 1: Operation Handle structure
        this.session.writeShort((short) 1); //  - field id
        this.session.writeBytes(this.operationHandle.length, this.operationHandle); //  - struct

        this.session.writeTypedInt((short) 2, 0);    // fetchOrientation

        this.session.writeTypedLong((short) 3, rows); //  max rows (i64 on the wire)

        this.session.writeByte((byte) 0); // end of operation handle structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();

        this.expectResponse(HiveThriftConstants.FETCH_RESULTS_METHOD_NAME);

        // A stop byte right after the header means the reply carries no result struct, and so no
        // rows.
        if (0 == this.reader.readByte()) {
            return 0;
        }

        // The result field's id is read and ignored; its fields are walked below.
        this.reader.readShort();
        outer:
        while (true) {

            byte tag = this.reader.readByte();
            if (0 == tag) {
                // The result struct's stop byte is followed by the reply struct's own stop byte.
                // That byte is consumed here, before pendingError is thrown or the count is
                // returned.
                this.reader.skipBytes(1);
                if (null != this.pendingError) {
                    throw this.pendingError;
                }
                return count;
            }

            switch (this.reader.readShort()) {

                case 1 : // status

                    if (12 == tag) {
                        this.readInfoMessages();
                        continue;
                    }
                    break;

                // The has-more-rows bool is one byte and is skipped; the callers' loops are driven
                // by the row count alone.
                case 2 : // has more rows

                    if (2 == tag) {
                        this.reader.skipBytes(1);
                        continue;
                    }
                    break;

                case 3 : // row set

                    if (12 == tag) {

                        while (true) {

                            byte fieldType = this.reader.readByte();
                            if (0 == fieldType) {
                                continue outer;
                            }

                            switch (this.reader.readShort()) {

                                case 2 : // rows or columns

                                    // Field 2 of the row set is the row list. An empty list
                                    // returns 1 under the new protocol, so the caller goes on to
                                    // read the columns field; under the older protocol it must be
                                    // followed by three zero bytes, and 0 is returned. A nonempty
                                    // list returns its size, with the reader at the first row.
                                    if (15 == fieldType) {

                                        this.reader.readByte(); // element type
                                        int rowCount = this.reader.readInt(); // list size
                                        if (0 == rowCount) {
                                            if (this.useNewProtocol) {
                                                return 1;
                                            }

                                            if ((0 != this.reader.readByte()) || (0 != this.reader.readByte()) || (0 != this.reader.readByte())) {
                                                throw this.statement.connection.exceptions.createError(7001);
                                            }
                                        }

                                        return rowCount;

                                    }

                                    this.reader.skipValue(false, fieldType);
                                    continue;

                                default:

                                    this.reader.skipValue(true, fieldType);
                                    continue;

                            }

                        }

                    }
                    break;

                default:
                    break;

            }

            this.reader.skipValue(false, tag);

        }

    }

    /** The operation has rows: their columns are read into the statement's resultSet. */
    @Override
    public void finishExecute() throws SQLException {
        getResultSetMetadata();
    }

    /**
     * Sends GetResultSetMetadata for operationHandle. Through readColumnsDescriptor, it replaces
     * statement.resultSet with one descriptor per primitive column in the reply's table schema.
     */
    @Override
    public void getResultSetMetadata() throws SQLException {

        this.resetReader();
        // The count is the header plus 4, the handle field (1 + 2 + the handle) and two stop
        // bytes.
        int length = HiveThriftConstants.GET_RESULT_SET_METADATA_CALL_HEADER.length + 4 + 1 + 2 + this.operationHandle.length /* operation handle */
                   + 1 + 1 /* closing of arguments (0x00), end of operation (0x00) */
                   ;
        this.pendingError = null;
        this.ensureBuffer(length);
        this.session.writeBytes(HiveThriftConstants.GET_RESULT_SET_METADATA_CALL_HEADER.length, HiveThriftConstants.GET_RESULT_SET_METADATA_CALL_HEADER);
        this.session.startStruct();
        this.session.writeByte((byte) 12);
        this.session.writeShort((short) 1);
        this.session.writeBytes(this.operationHandle.length, this.operationHandle);
        this.session.writeByte((byte) 0); // end of operation handle structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();

        this.expectResponse(HiveThriftConstants.GET_RESULT_SET_METADATA_METHOD_NAME);

        outer:
        while (true) {

            byte tag = this.reader.readByte();
            if (0 == tag) {
                if (null != this.pendingError) {
                    throw this.pendingError;
                }
                return;
            }

            switch (this.reader.readShort()) {

                case 0 : // success

                    if (12 == tag) {

                        fields:
                        while (true) {

                            byte fieldType = this.reader.readByte();
                            if (0 == fieldType) {
                                continue outer;
                            }

                            switch (this.reader.readShort()) {

                                case 1 : // status

                                    if (12 == fieldType) {
                                        this.readInfoMessages();
                                        continue;
                                    }
                                    break;

                                // The schema struct's field 1 must be a list of structs.
                                // readColumnsDescriptor reads as many column entries as the list
                                // size gives.
                                case 2 : // table schema

                                    if (12 == fieldType) {

                                        while (true) {

                                            byte schemaField = this.reader.readByte();
                                            if (0 == schemaField) {
                                                continue fields;
                                            }

                                            switch (this.reader.readShort()) {

                                                case 1 : // column list

                                                    if (15 == schemaField) {

                                                        tag = this.reader.readByte(); // element type
                                                        if (0 == tag) {
                                                            break;
                                                        }

                                                        if (12 == tag) {
                                                            this.readColumnsDescriptor(this.reader.readInt());
                                                        }

                                                        continue;

                                                    }
                                                    break;

                                                default:
                                                    break;

                                            }

                                            this.reader.skipValue(false, tag);

                                        }

                                    }
                                    break;

                                default:

                                    this.reader.skipValue(true, fieldType);
                                    continue;

                            }

                            this.reader.skipValue(false, tag);

                        }

                    }

                    this.reader.skipValue(false, tag);
                    continue;

                default:

                    this.reader.skipValue(false, tag);
                    continue;

            }

        }

    }

    /**
     * Runs "show <what>" and appends the first column of every row to list, returning the row
     * count. The number of columns expected depends on what and on the server version.
     */
    @Override
    public int executeShow(String what, ArrayList<String> list) throws SQLException {

        HiveConnection settings = this.statement.connection.connectionSettings;

        if (this.useNewProtocol) {

            boolean hasSecondColumn = false;
            boolean hasThirdColumn = false;
            int columnCount = 1;
            StringColumn thirdColumn = null;
            SecondaryColumn secondColumn = null;
            // For isImpala connections a schemas listing has two columns, and only the first is
            // kept.
            boolean isSchemas = settings.isImpala && what.equals("schemas");

            if (what.equals("tables")) {

                // With extendedShowTables, a tables listing expects a second column when the major
                // version is above 1 or the minor version is at least 3, and a third column from
                // 2.1 on. For example, 1.2 expects one column, 1.3 and 2.0 expect two, and 2.1 or
                // 3.0 expect three.
                if (settings.extendedShowTables) {

                    hasSecondColumn = settings.versionMajor > 1 || settings.versionMinor >= 3;
                    if (hasSecondColumn) {

                        columnCount++;
                        secondColumn = new SecondaryColumn(this.statement, null);
                        hasThirdColumn = settings.versionMajor > 2
                                || (settings.versionMajor == 2 && settings.versionMinor >= 1);
                        if (hasThirdColumn) {
                            columnCount++;
                            thirdColumn = new StringColumn(this.statement, (BufferOptions) null, 4096);
                        }

                    }

                }

                // Restricts the table listing to the connection's schema, for example "tables in
                // `sales`".
                if (null != settings.schemaName) {
                    what = what + " in `" + settings.schemaName + "`";
                }

            } else if (isSchemas) {
                columnCount = 2;
            }

            this.executeSql("show " + what);

            if (null == this.primaryChunk) {
                this.primaryChunk = new StringColumn(this.statement, (BufferOptions) null, 4096);
            }

            int totalRows = 0;
            while (true) {

                this.getColumnType(1024);

                byte listType = this.reader.readByte();
                short fieldId = this.reader.readShort();
                byte elementType = this.reader.readByte();
                int columns = this.reader.readInt();
                // The header must be list field 3 of structs. A column count other than 1 must
                // match the expected count, while a one-column reply is always accepted and turns
                // the extra columns off.
                if (15 != listType || 3 != fieldId || 12 != elementType || columns > 1 && columnCount != columns) {
                    break;
                }

                if (columns == 1) {
                    hasThirdColumn = false;
                    hasSecondColumn = false;
                }

                if (hasThirdColumn) {
                    thirdColumn.readValue(0, false);
                }

                // The first column's reader returns the row count. It is passed true, as the last
                // column, only when no second column follows.
                int rowCount = this.primaryChunk.readValue(0, !hasSecondColumn);

                if (hasSecondColumn) {
                    secondColumn.readValue(0, true);
                }

                if (rowCount > 0) {

                    totalRows += rowCount;
                    int row = 0;
                    while (true) {

                        // Only the first column's strings are kept. The other column readers are
                        // positioned once per batch and never read as strings.
                        list.add(this.primaryChunk.readString(1023, this.statement.conn.exceptions));
                        if (++row == rowCount) {
                            break;
                        }
                        this.primaryChunk.readValue(row, !hasSecondColumn);

                    }

                }

                // The second column of a schemas listing is consumed by calling the first column's
                // reader once more.
                if (isSchemas) {
                    this.primaryChunk.readValue(0, !hasSecondColumn);
                }

                if ((0 != this.reader.readByte()) || (0 != this.reader.readByte()) || (0 != this.reader.readByte())) {
                    throw this.statement.connection.exceptions.createError(7001);
                }

                // The same batch rule as executeWithParams applies: fewer than 1024 rows ends the
                // listing.
                if (rowCount < 1024) {
                    this.closeResponse();
                    return totalRows;
                }

            }

            this.readWithTimeout();
            throw this.statement.connection.exceptions.createError(7001);

        }

        // Older protocol: each row is a struct whose list field 1 holds one value per column.
        if (null == this.textChunkReader) {
            this.textChunkReader = new TextColumn(this.statement, (BufferOptions) null, 4096);
        }

        this.executeSql("show " + what);

        int rowCount = this.getColumnType(Integer.MAX_VALUE);
        int totalRows = 0;
        for (; rowCount != 0; rowCount = this.getColumnType(Integer.MAX_VALUE)) {

            totalRows += rowCount;

            for (int i = 0; i < rowCount; ++i) {

                if (15 != this.reader.readByte() || 1 != this.reader.readShort() || 12 != this.reader.readByte()) {
                    this.readWithTimeout();
                    throw this.statement.connection.exceptions.createError(7001);
                }

                // A row needs at least one value; fewer than that marks a malformed reply.
                int fieldCount = this.reader.readInt();
                if (fieldCount < 1) {
                    this.readWithTimeout();
                    throw this.statement.connection.exceptions.createError(7001);
                }

                if (1 == fieldCount) {

                    this.textChunkReader.readValue(1, true);
                    list.add(this.textChunkReader.readString(1023, this.statement.conn.exceptions));

                } else {

                    // only the first column is kept, the rest are skipped
                    this.textChunkReader.readValue(1, false);
                    list.add(this.textChunkReader.readString(1023, this.statement.conn.exceptions));
                    // Every value is read to keep the reader aligned, but only the first is
                    // stored. With 3 values this loop reads the middle one and the final read
                    // passes true, three reads in all.
                    for (int field = 1; field < fieldCount - 1; ++field) {
                        this.textChunkReader.readValue(1, false);
                    }
                    this.textChunkReader.readValue(1, true);

                }

            }

            if ((0 != this.reader.readByte()) || (0 != this.reader.readByte()) || (0 != this.reader.readByte())) {
                throw this.statement.connection.exceptions.createError(7001);
            }

        }

        this.closeResponse();
        return totalRows;

    }

    /**
     * Reads the reply to an earlier execute request, then closes the operation it opened.
     */
    @Override
    public void processCancelResponse() throws SQLException {

        this.fetchResults();
        this.closeResponse();

    }

    /**
     * Reads the values of one row into the column accessors of statement.resultSet, numbered 1 to
     * columnCount. Under the new protocol, rows come from columnar batches indexed by the result
     * set's row count. Under the older protocol, each call consumes one row struct from the
     * stream.
     */
    @Override
    public void setDone(
            boolean readNext
            ) throws SQLException {

        ColumnCollection columns = this.statement.resultSet;

        int columnCount = columns.getCount(0)
          , rowCount = 1;

        this.pendingError = null;

        if (this.useNewProtocol) {

            // Row 0 starts a new batch, so the columns field header is checked against the column
            // count and lastRowCount is reset. At later rows, the accessors read from the batch
            // they already hold.
            HiveResultSet resultSet = this.statement.connection.connectionSettings.operationHelper;
            int rowIndex = resultSet.getRowCount();

            if (0 == rowIndex) {

                this.lastRowCount = 0;

                if ((15 != this.reader.readByte()) || (3 != this.reader.readShort())
                        || (12 != this.reader.readByte()) || (columnCount != this.reader.readInt())) {
                    this.readWithTimeout();
                    throw this.statement.connection.exceptions.createError(7001);
                }

            }

            for (int i = 1; i < columnCount; ++i) {
                ((ColumnDescriptor) columns.get(i)).accessor.readValue(rowIndex, false);
            }

            // The last column's accessor returns the batch's row count, and only its call passes
            // true.
            int lastRowCount = ((ColumnDescriptor) columns.get(columnCount)).accessor.readValue(rowIndex, true);

            if (0 == rowIndex) {

                // After row 0, remaining counts the rows still in the batch. hasMore is changed
                // only when the batch is smaller than the fetch size: 40 rows with fetch size 100
                // give remaining 39 and hasMore true, while 0 rows give hasMore false.
                resultSet.remaining = lastRowCount - 1;
                boolean singleRow = (lastRowCount <= 1);

                if (lastRowCount < resultSet.getFetchSize()) {
                    resultSet.hasMore = (0 != lastRowCount);
                }

                // The batch's three trailing zero bytes are checked once, at row 0, after all
                // columns were read.
                if ((0 != this.reader.readByte()) || (0 != this.reader.readByte()) || (0 != this.reader.readByte())) {
                    throw this.statement.connection.exceptions.createError(7001);
                }

                this.lastRowCount = lastRowCount;

            }

        } else {

            // Older protocol: each row is list field 1 of columnCount structs.
            if (15 != this.reader.readByte() ||
                1 != this.reader.readShort() ||
                12 != this.reader.readByte() ||
                columnCount != this.reader.readInt()) {

                this.readWithTimeout();
                throw this.statement.connection.exceptions.createError(7001);

            }

            // Each accessor's result feeds the row argument of the next call, starting at 1.
            for (int i = 1; i < columnCount; ++i) {
                rowCount = ((ColumnDescriptor) columns.get(i)).accessor.readValue(rowCount, false);
            }

            ((ColumnDescriptor) columns.get(columnCount)).accessor.readValue(rowCount, true);

            // With readNext set, the three bytes that end the row list must also be zero.
            if (readNext && ((0 != this.reader.readByte()) || (0 != this.reader.readByte()) || (0 != this.reader.readByte()))) {
                throw this.statement.connection.exceptions.createError(7001);
            }

        }

    }

    /**
     * Skips one row of the older row-by-row layout without storing it, checking each value's
     * header against the column's accessor type. Under the new protocol it does nothing.
     * setFetchWindow uses it to drain the remaining rows.
     */
    @Override
    public void setStreaming(
            boolean readNext
            ) throws SQLException {

        if (this.useNewProtocol) {

            // Handled in get logic
            return;

        }

        ColumnCollection columns = this.statement.resultSet;

        int columnCount = columns.getCount(0);

        int fixedLength = 0
            , primaryLength = 0
            , secondaryLength = 0;

        // list tag, field 1, struct element type, element count
        if ((0xf00010c00000000L | columnCount) != this.reader.readLong()) {
            this.readWithTimeout();
            throw this.statement.connection.exceptions.createError(7001);
        }

        for (int i = 1; i <= columnCount; ++i) {

            // For each accessor type, the switch sets the expected union field id (primaryLength),
            // the expected type byte of the value (secondaryLength), and the byte count to skip
            // (fixedLength, or -1 for a length-prefixed value).
            int type = ((ColumnDescriptor) columns.get(i)).accessor.getType();
            switch (type) {

                case 160 :
                case 170 :

                    primaryLength = 7;
                    secondaryLength = 11;
                    fixedLength = -1;
                    break;

                case 161 :

                    primaryLength = 4;
                    secondaryLength = 8;
                    fixedLength = 8;
                    break;

                case 162 :

                    primaryLength = 5;
                    secondaryLength = 10;
                    fixedLength = 12;
                    break;

                case 163 :

                    primaryLength = 3;
                    secondaryLength = 6;
                    fixedLength = 6;
                    break;

                case 164 :

                    primaryLength = 2;
                    secondaryLength = 3;
                    fixedLength = 5;
                    break;

                case 165 :
                case 166 :

                    primaryLength = 6;
                    secondaryLength = 4;
                    fixedLength = 12;
                    break;

                case 167 :

                    primaryLength = 1;
                    secondaryLength = 2;
                    fixedLength = 5;
                    break;

                case 168 :

                    primaryLength = 7;
                    secondaryLength = 11;
                    fixedLength = -1;
                    break;

                default:
                    break;

            }

            if (12 != this.reader.readByte()) { // column type
                this.readWithTimeout();
                throw this.statement.connection.exceptions.createError(7001);
            }

            short shortTag = this.reader.readShort(); // tag ID

            // The only mismatch allowed is type 163 arriving with field id 4. That value is then
            // expected with type byte 8 and skipped as 8 bytes.
            if (primaryLength != shortTag) {

                if ((163 != type) || (4 != shortTag)) {
                    this.readWithTimeout();
                    throw this.statement.connection.exceptions.createError(7001);
                }

                secondaryLength = 8;
                fixedLength = 8;

            }

            byte tag = this.reader.readByte();  // column value

            // A present value is skipped by its fixed size. A length-prefixed value skips 2 id
            // bytes, reads the 4-byte length, then skips the length plus 2 bytes: a 10-byte string
            // skips 2, reads 4 and skips 12.
            if (secondaryLength == tag) {

                if (0 < fixedLength) {

                    this.reader.skipBytes(fixedLength);

                } else {

                    this.reader.skipBytes(2);
                    fixedLength = this.reader.readInt();

                    fixedLength += 2;
                    this.reader.skipBytes(fixedLength);

                }

            } else if (0 != tag) {

                // A zero type byte means an empty value and must be followed by a second zero. Any
                // other type byte is an error.
                this.readWithTimeout();
                throw this.statement.connection.exceptions.createError(7001);

            } else if (0 != this.reader.readByte()) {

                this.readWithTimeout();
                throw this.statement.connection.exceptions.createError(7001);

            }

        }

        // end of struct
        if (0 != this.reader.readByte()) {
            // The row struct must end with a stop byte.
            throw this.statement.connection.exceptions.createError(7001);
        }

        // The three zero bytes are checked only when readNext is true.
        if (readNext && ((0 != this.reader.readByte()) || (0 != this.reader.readByte()) || (0 != this.reader.readByte()))) { // vector end marker
            throw this.statement.connection.exceptions.createError(7001);
        }

    }

    /**
     * Parses the ExecuteStatement reply.
     */
    protected void fetchResults() throws SQLException {
        this.readOperationResponse(HiveThriftConstants.EXECUTE_STATEMENT_METHOD_NAME);
    }

    /**
     * Parses any reply that carries an operation handle and whose method name matches methodName.
     * At the stop byte it builds operationHandle if an identifier was read, throws pendingError,
     * may change the statement type, waits for data-changing statements to finish, and closes the
     * operation unless the statement type is 2.
     */
    protected void readOperationResponse(byte[] methodName) throws SQLException {

        int sequenceId = 0;
        byte status = 0;
        double progress = 0.0;
        boolean handleRead = false;

        this.pendingError = null;

        this.expectResponse(methodName);

        outer:
        while (true) {

            byte tag = this.reader.readByte();
            if (0 == tag) {

                if (handleRead) {
                    this.buildTokenPacket(sequenceId, status);
                }

                if (null != this.pendingError) {
                    throw this.pendingError;
                }

                // A statement of type 0 whose handle has bool field 3 set to 1 becomes type 2,
                // which keeps the operation open for fetching.
                if ((0 == this.statement.statementType) && (1 == status)) {
                    this.statement.statementType = 2;
                }

                // Statements marked modifiesData are polled until the server reports the operation
                // no longer running, so a failure or cancel during execution is raised before this
                // method returns.
                if (this.statement.modifiesData && handleRead) {
                    this.waitForCompletion();
                }

                // Any statement type other than 2 has its operation closed here, so only type 2
                // returns with needsFlush still set.
                if (2 != this.statement.statementType) {
                    this.closeResponse();
                }

                return;

            }

            switch (this.reader.readShort()) {

                case 0 : // success

                    if (12 == tag) {

                        fields:
                        while (true) {

                            byte fieldType = this.reader.readByte();
                            if (0 == fieldType) {
                                continue outer;
                            }

                            switch (this.reader.readShort()) {

                                case 1 : // status

                                    if (12 == fieldType) {
                                        this.readInfoMessages();
                                        continue;
                                    }
                                    break;

                                case 2 : // operation handle

                                    if (12 == fieldType) {

                                        while (true) {

                                            byte handleField = this.reader.readByte();
                                            if (0 == handleField) {
                                                continue fields;
                                            }

                                            switch (this.reader.readShort()) {

                                                case 1 :

                                                    if (12 == handleField) {

                                                        // Field 1 of the handle is the identifier struct,
                                                        // and readTokenBytes copies its two binary fields.
                                                        // After that, one optional further field and the
                                                        // identifier's stop byte are skipped.
                                                        handleRead = this.readTokenBytes();

                                                        byte opFieldType = this.reader.readByte();
                                                        if (0 != opFieldType) {

                                                            this.reader.readShort(); // field
                                                            this.reader.skipValue(true, opFieldType);
                                                            this.reader.skipBytes(1);

                                                        }

                                                        continue;

                                                    }
                                                    break;

                                                case 2 :

                                                    // Field 2 (an i32) and field 3 (a bool) are kept,
                                                    // and buildTokenPacket later writes them back into
                                                    // operationHandle.
                                                    if (8 == handleField) {
                                                        sequenceId = this.reader.readInt();
                                                        continue;
                                                    }
                                                    break;

                                                case 3 :

                                                    if (2 == handleField) {
                                                        status = this.reader.readByte();
                                                        continue;
                                                    }
                                                    break;

                                                case 4 :

                                                    if (4 == handleField) {
                                                        progress = this.reader.readLong();
                                                        continue;
                                                    }
                                                    break;

                                                default:
                                                    break;

                                            }

                                            this.reader.skipValue(false, tag);

                                        }

                                    }

                                    // In a get-delegation-token reply, field 2 is a string: its
                                    // length, its bytes and one trailing byte are read.
                                    if ((11 == fieldType) && Arrays.equals(methodName, HiveThriftConstants.GET_DELEGATION_TOKEN_METHOD_NAME)) {

                                        int length = this.reader.readInt();
                                        this.delegationToken = this.reader.readString(length);
                                        this.reader.readByte();

                                    }
                                    break;

                                default:

                                    this.reader.skipValue(true, fieldType);
                                    break;

                            }

                            // Once a token has been read, the loop goes back to the reply's outer
                            // fields.
                            if (null != this.delegationToken) {
                                continue outer;
                            }

                        }

                    }

                    this.reader.skipValue(false, tag);
                    continue;

                default:

                    this.reader.skipValue(false, tag);
                    continue;

            }

        }

    }

    /**
     * Reads the two binary fields of a handle identifier into tokenIdBytes and tokenPasswordBytes.
     * Each must be a string field, and its field id is ignored. Returns true when either has a
     * nonzero length; an empty field leaves its array as it was.
     */
    boolean readTokenBytes(

            ) throws SQLException {

        boolean isSet = false;

        if (11 != this.reader.readByte()) {
            throw this.statement.connection.exceptions.createError(7001);
        }

        int length;
        this.reader.readShort(); // field id
        if ((length = this.reader.readInt()) > 0) {

            if ((null == this.tokenIdBytes) || (this.tokenIdBytes.length != length)) {
                this.tokenIdBytes = new byte[length];
            }

            this.reader.readBytes(this.tokenIdBytes, 0, length);
            isSet = true;

        }

        if (11 != this.reader.readByte()) {
            throw this.statement.connection.exceptions.createError(7001);
        }

        this.reader.readShort(); // field id
        if ((length = this.reader.readInt()) > 0) {

            if ((null == this.tokenPasswordBytes) || (this.tokenPasswordBytes.length != length)) {
                this.tokenPasswordBytes = new byte[length];
            }

            this.reader.readBytes(this.tokenPasswordBytes, 0, length);
            isSet = true;

        }

        return isSet;

    }

    /**
     * Rebuilds operationHandle as a struct field holding the identifier struct (two
     * length-prefixed binary fields), an i32 field 2 from rows and a bool field 3 from status,
     * ending with two stop bytes. readOperationResponse passes the reply's sequenceId as rows.
     */
    void buildTokenPacket(
            int rows
            , int status
            ) {

        // The first 13 bytes are two struct headers, the first string header and its length. The
        // second string adds 3 + 4 for its header and length, and the closing 13 are the inner
        // stop, the i32 field (7), the bool field (4) and the outer stop. A 16-byte id and a
        // 16-byte password give 65 bytes.
        int length = 13
                + this.tokenIdBytes.length + 3
                + 4 + this.tokenPasswordBytes.length
                + 13
                ;

        // The array is reused when the new handle has the same size as the old one.
        if ((null == this.operationHandle)
          || (this.operationHandle.length != length)
          ) {
            this.operationHandle = new byte[length];
        }

        int offset = 0;
        this.operationHandle[offset++] = 12;
        this.operationHandle[offset++] = 0;
        this.operationHandle[offset++] = 1;

        this.operationHandle[offset++] = 12;
        this.operationHandle[offset++] = 0;
        this.operationHandle[offset++] = 1;

        this.operationHandle[offset++] = 11;
        this.operationHandle[offset++] = 0; // field ID
        this.operationHandle[offset++] = 1;
        this.operationHandle[offset++] = (byte)(this.tokenIdBytes.length >> 24);
        this.operationHandle[offset++] = (byte)(this.tokenIdBytes.length >> 16);
        this.operationHandle[offset++] = (byte)(this.tokenIdBytes.length >> 8);
        this.operationHandle[offset++] = (byte)this.tokenIdBytes.length;
        System.arraycopy(this.tokenIdBytes, 0, this.operationHandle, offset, this.tokenIdBytes.length);
        offset += this.tokenIdBytes.length;

        this.operationHandle[offset++] = 11;
        this.operationHandle[offset++] = 0; // field ID
        this.operationHandle[offset++] = 2;
        this.operationHandle[offset++] = (byte)(this.tokenPasswordBytes.length >> 24);
        this.operationHandle[offset++] = (byte)(this.tokenPasswordBytes.length >> 16);
        this.operationHandle[offset++] = (byte)(this.tokenPasswordBytes.length >> 8);
        this.operationHandle[offset++] = (byte)this.tokenPasswordBytes.length;
        System.arraycopy(this.tokenPasswordBytes, 0, this.operationHandle, offset, this.tokenPasswordBytes.length);
        offset += this.tokenPasswordBytes.length;

        // The two stop bytes written here, plus the two each request writes after the handle,
        // close the structs opened by the three struct field headers and the argument struct.
        this.operationHandle[offset++] = 0; // end of inner struct

        this.operationHandle[offset++] = 8; // i32 field 2
        this.operationHandle[offset++] = 0;
        this.operationHandle[offset++] = 2;
        this.operationHandle[offset++] = (byte)(rows >> 24);
        this.operationHandle[offset++] = (byte)(rows >> 16);
        this.operationHandle[offset++] = (byte)(rows >> 8);
        this.operationHandle[offset++] = (byte)rows;

        this.operationHandle[offset++] = 2; // bool field 3
        this.operationHandle[offset++] = 0;
        this.operationHandle[offset++] = 3;
        this.operationHandle[offset++] = (byte)status;
        this.operationHandle[offset++] = 0; // end of outer struct

        // Marks the new handle as open, so the next request closes it first.
        this.needsFlush = true;

    }

    /**
     * Reads and checks a reply's message header: the frame length, version word, message type,
     * method name and sequence id. A server exception message is parsed with readErrorStatus.
     * After that, any failed check records error 7001 in pendingError, drains the stream and
     * throws.
     */
    protected void expectResponse(byte[] method) throws SQLException {

        boolean isValid = true;
        try {

            this.beginResponse();

            // -32767 is the signed short value of the 0x8001 version word.
            isValid = this.reader.readShort() == -32767; // protocol version
            if (isValid) {

                switch (this.reader.readShort()) { // message type

                    case 2 : // reply
                        break;

                    case 3 : // exception
                        // An exception message repeats the method name and the sequence id, so the
                        // name length read here plus 4 bytes are skipped. A 13-byte name skips 17
                        // bytes before the exception struct.
                        this.reader.skipBytes(this.reader.readInt() + 4);
                        this.readErrorStatus();
                        isValid = false;
                        break;

                    default:
                        isValid = false;
                        break;

                }

            }

            // The name length, the name bytes and then the sequence id must match. Each check runs
            // only if the one before it passed.
            if (isValid) {
                isValid = method.length == this.reader.readInt();
            }
            if (isValid) {
                isValid = this.reader.matchBytes(method, method.length);
            }
            // The sequence id must equal the connection's pendingCount.
            if (isValid) {
                isValid = this.reader.readInt() == this.statement.connection.pendingCount;
            }

        } finally {

            // This runs even when a read above throws. isValid starts as true, so a thrown read
            // leaves pendingError untouched; only a failed check drains the stream.
            if (!isValid) {

                this.pendingError = this.statement.connection.exceptions.createError(7001);
                this.readWithTimeout();

            }

        }
        if (null != this.pendingError) {
              throw this.pendingError;
        }

    }

    public void ignoreByte(byte value) throws SQLException {}

    /**
     * Collects the message (field 1) and error code (field 2) of a server exception struct. It
     * stores error 6001 in pendingError, with the SQL state that toSqlState derives from the
     * message.
     */
    protected void readErrorStatus() throws SQLException {

        String sqlState = "HY000";
        String message = null;

        int errorCode = 0;

        for (byte tag = this.reader.readByte(); 0 != tag; tag = this.reader.readByte()) {

            switch (this.reader.readShort()) {

                case 1  : // message

                    message = this.reader.readLengthPrefixedString();

                    break;

                case 2  : // error code

                    errorCode = this.reader.readInt();

                    break;

                case 3  : // sql state

                    if (this.reader.readLengthPrefixedString().equals("08S01")) {
                        String warningState = "01000";
                    }

                    break;

                default:
                    break;

            }

        }

        this.pendingError = this.statement.connection.exceptions.createError(6001
                , new String[] {message}, this.toSqlState((HiveConnection) this.statement.conn, message), errorCode);

    }

    /**
     * Reads columnCount column entries of a table schema into a new ColumnCollection of
     * ColumnDescriptor objects in statement.resultSet. Each entry is a string field 1 name, a type
     * descriptor checked against a 12-byte pattern, a primitive type index with optional
     * qualifiers or a non-primitive entry, then an i32 field 3 position and an optional string
     * comment.
     */
    private void readColumnsDescriptor(int columnCount) throws SQLException {

        String schema = "";
        int typeIndex = 0;

        // expected type descriptor prefix
        this.outBuffer[0] = 12;
        // The pattern overwrites the first 12 bytes of outBuffer on every call. It is compared
        // against the bytes that follow each column name.
        this.outBuffer[1] = 0;
        this.outBuffer[2] = 2;
        this.outBuffer[3] = 15;
        this.outBuffer[4] = 0;
        this.outBuffer[5] = 1;
        this.outBuffer[6] = 12;
        this.outBuffer[7] = 0;
        this.outBuffer[8] = 0;
        this.outBuffer[9] = 0;
        this.outBuffer[10] = 1;
        this.outBuffer[11] = 12;

        // The previous descriptors are discarded before the first entry is read. An entry that
        // fails leaves the collection partly filled.
        this.statement.resultSet = new ColumnCollection();

        int column = 0;
        while (column < columnCount) {

            byte fieldType = 0;
            int firstQualifier = -1;
            int scaleQualifier = -1;

            // Each entry must begin with string field 1; otherwise the reply is drained and 7001
            // is thrown.
            if (11 == this.reader.readByte() && 1 == this.reader.readShort()) {

                String name = this.reader.readLengthPrefixedString();
                // A qualified name is split at its last dot, so "orders.id" gives schema orders
                // and name id. schema keeps its value for later columns whose names have no dot.
                int lastDot = name.lastIndexOf(".");
                if (lastDot > 0) {
                    schema = name.substring(0, lastDot);
                    name = name.substring(lastDot + 1);
                }

                if (!this.reader.matchBytes(this.outBuffer, 12)) {
                    this.readWithTimeout();
                    throw this.statement.connection.exceptions.createError(7001);
                }

                // Field 1 is a primitive type: an i32 field 1 index into the type tables, then the
                // next field's type byte. Fields 2 to 6 are skipped up to their stop byte and get
                // typeIndex -1, so the column is counted but not added to the result set.
                switch (this.reader.readShort()) {

                    case 1 : // primitive entry

                        if (8 == this.reader.readByte() && 1 == this.reader.readShort()) {
                            typeIndex = this.reader.readInt();
                            fieldType = this.reader.readByte();
                            break;
                        }
                        this.readWithTimeout();
                        throw this.statement.connection.exceptions.createError(7001);

                    case 2 :
                    case 3 :
                    case 4 :
                    case 5 :
                    case 6 :

                        for (fieldType = this.reader.readByte(); 0 != fieldType; fieldType = this.reader.readByte()) {
                            this.reader.skipValue(false, fieldType);
                        }
                        typeIndex = -1;
                        break;

                    default:
                        break;

                }

                // A struct field here holds the type qualifiers: a map from string keys to
                // structs, each holding an i32 field 1.
                if (12 == fieldType) { // type qualifiers

                    this.reader.skipBytes(2);
                    if (13 != this.reader.readByte()) {
                        this.readWithTimeout();
                        throw this.statement.connection.exceptions.createError(7001);
                    }

                    this.reader.skipBytes(2);
                    byte keyType = this.reader.readByte();
                    byte valueType = this.reader.readByte();
                    if (11 != keyType || 12 != valueType) {
                        this.readWithTimeout();
                        throw this.statement.connection.exceptions.createError(7001);
                    }

                    int qualifierCount = this.reader.readInt();
                    for (int i = 0; i < qualifierCount; ++i) {

                        int keyLength = this.reader.readInt();
                        // A precision key or a character-maximum-length key fills firstQualifier.
                        // The only other key accepted is the scale key, which fills
                        // scaleQualifier; any other key is an error.
                        if (keyLength == HiveThriftConstants.PRECISION_KEY.length
                                && this.reader.matchBytes(HiveThriftConstants.PRECISION_KEY, HiveThriftConstants.PRECISION_KEY.length)
                                || keyLength == HiveThriftConstants.CHARACTER_MAXIMUM_LENGTH_KEY.length
                                && this.reader.matchBytes(HiveThriftConstants.CHARACTER_MAXIMUM_LENGTH_KEY, HiveThriftConstants.CHARACTER_MAXIMUM_LENGTH_KEY.length)) {

                            if (8 != this.reader.readByte() || 1 != this.reader.readShort()) {
                                this.readWithTimeout();
                                throw this.statement.connection.exceptions.createError(7001);
                            }
                            firstQualifier = this.reader.readInt();

                        } else {

                            if (keyLength != HiveThriftConstants.SCALE_KEY.length
                                    || !this.reader.matchBytes(HiveThriftConstants.SCALE_KEY, HiveThriftConstants.SCALE_KEY.length)) {
                                this.readWithTimeout();
                                throw this.statement.connection.exceptions.createError(7001);
                            }
                            if (8 != this.reader.readByte() || 1 != this.reader.readShort()) {
                                this.readWithTimeout();
                                throw this.statement.connection.exceptions.createError(7001);
                            }
                            scaleQualifier = this.reader.readInt();

                        }

                        // Each qualifier struct ends with a stop byte.
                        if (0 != this.reader.readByte()) {
                            this.readWithTimeout();
                            throw this.statement.connection.exceptions.createError(7001);
                        }

                    }

                    // Four closing bytes after the map are skipped.
                    this.reader.skipBytes(4);

                } else if (0 != fieldType || 0 != this.reader.readByte() || 0 != this.reader.readByte()) {
                    // Without qualifiers, the field type byte and the next two bytes must all be
                    // zero.
                    this.readWithTimeout();
                    throw this.statement.connection.exceptions.createError(7001);
                }

                // i32 field 3 gives the column position. A string comment may follow and is
                // skipped, then the entry's stop byte.
                if (8 == this.reader.readByte() && 3 == this.reader.readShort()) {

                    int position = this.reader.readInt();
                    byte tag = this.reader.readByte();
                    if (11 == tag) { // comment
                        this.reader.skipBytes(2);
                        int commentLength = this.reader.readInt();
                        this.reader.skipBytes(commentLength);
                        tag = this.reader.readByte();
                    }

                    if (0 != tag) {
                        this.readWithTimeout();
                        throw this.statement.connection.exceptions.createError(7001);
                    }

                    try {
                        // The older protocol gives the type as name bytes from TYPE_NAME_TABLE,
                        // and the newer one as the TypeIndex constant with the same ordinal. A
                        // descriptor error drains the stream before it is rethrown.
                        if (-1 != typeIndex) {
                            if (!this.useNewProtocol) {
                                this.statement.resultSet.add(new ColumnDescriptor(position, schema, name,
                                        HiveThriftConstants.TYPE_NAME_TABLE[typeIndex],
                                        HiveThriftConstants.TYPE_NAME_TABLE[typeIndex].length,
                                        this.statement, firstQualifier, scaleQualifier));
                            } else {
                                this.statement.resultSet.add(new ColumnDescriptor(position, schema, name,
                                        HiveThriftConstants.TypeIndex.values()[typeIndex],
                                        this.statement, firstQualifier, scaleQualifier));
                            }
                        }
                    } catch (SQLException e) {
                        this.readWithTimeout();
                        throw e;
                    }

                    column++;
                    continue;

                }

                this.readWithTimeout();
                throw this.statement.connection.exceptions.createError(7001);

            }

            this.readWithTimeout();
            throw this.statement.connection.exceptions.createError(7001);

        }

    }

    @Override
    public int fetchRow(ValueBuffer value, int index) throws SQLException {
        return 0;
    }

    private int readBuffered(
            byte[] dest
            , int byteOffset
            , int colOffset
            , int byteLength
            ) throws SQLException {

        return 0;

    }

    @Override
    public int skipRows(ValueBuffer buffers, int rows) throws SQLException {
        return rows;
    }

    /**
     * Copies exactly destLength bytes from the reader's buffer into dest, refilling the buffer and
     * unwrapping each span before it is copied, and returns destLength. For example, with 100
     * bytes wanted and 30 buffered, 30 are copied, the buffer is refilled with up to 70 bytes, and
     * the other 70 follow.
     */
    private int readFromBuffer(
                      byte[] dest
                    , int destOffset
                    , int destLength
                    ) throws SQLException {

        // An empty buffer is filled first, with no more than destLength bytes or the buffer's
        // size.
        if (this.reader.bytesInReadBuffer == this.reader.currentOffset) { // no data read yet
            this.reader.fillBuffer(destLength < this.reader.readBuffer.length
               ? destLength : this.reader.readBuffer.length);
        }

        // The whole request fits in what is buffered, so one copy is enough.
        if (destLength <= (this.reader.bytesInReadBuffer - this.reader.currentOffset)) {

            this.reader.unwrapIfNeeded(this.reader.dataLength, destLength);
            System.arraycopy(this.reader.readBuffer, this.reader.currentOffset,
               dest, destOffset, destLength);
            this.reader.currentOffset += destLength;

        } else {

            // Otherwise the buffered part is copied and the buffer is refilled for the rest,
            // capped at its size. The loop repeats until nothing remains.
            int amountRead = 0
              , remaining = destLength;

            while (remaining > 0) {

                int amountCopied = this.reader.bytesInReadBuffer - this.reader.currentOffset;
                if (remaining > amountCopied) {

                    this.reader.unwrapIfNeeded(this.reader.dataLength, amountCopied);
                    System.arraycopy(this.reader.readBuffer, this.reader.currentOffset,
                        dest, destOffset + amountRead, amountCopied);
                    remaining -= amountCopied;
                    amountRead += amountCopied;
                    this.reader.currentOffset += amountCopied;
                    this.reader.fillBuffer(remaining < this.reader.readBuffer.length ? remaining : this.reader.readBuffer.length);
                    continue;

                }

                this.reader.unwrapIfNeeded(this.reader.dataLength, remaining);
                System.arraycopy(this.reader.readBuffer, this.reader.currentOffset,
                    dest, destOffset + amountRead, remaining);
                amountRead += remaining;
                this.reader.currentOffset += remaining;
                remaining = 0;

            }

        }

        return destLength;

    }

    /**
     * Both stream openers share one ResultStream, so opening a new stream restarts the previous
     * one. index becomes the stream's byte limit.
     */
    public ResultStream openTextStream(int index) {
        if (null == this.resultStream) {
            this.resultStream = new ResultStream();
        }
        this.resultStream.startStream(index, false);
        return (this.resultStream);
    }

    public ResultStream openBinaryStream(int index) {
        if (null == this.resultStream) {
            this.resultStream = new ResultStream();
        }
        this.resultStream.startStream(index, true);
        return (this.resultStream);
    }

    @Override
    public int getUpdateCount() {
        return (this.streamOffset);
    }

    /**
     * Sends the credential message that follows the authentication header. Impersonation chooses
     * PLAIN_AUTH_CODE_2 over PLAIN_AUTH_CODE_5, and the payload is user, zero, impersonated user,
     * zero, password; without impersonation it is zero, user, zero, password. noAuth sends
     * anonymous as both user and password; otherwise a missing or empty user or password raises
     * error 7016.
     */
    @Override
    public void configure(BaseConnectionProperties properties) throws SQLException {

        char[] data = null,
            user = null
            , password = null
            ;

        String impersonateUser = this.statement.connection.connectionSettings.impersonateUser;

        data = ((impersonateUser == null ? null : impersonateUser.toCharArray()));
        int impersonateLength = (data== null ? 0 : data.length);

        this.resetReader();

        if ( impersonateLength > 0 ) {

            this.session.writeBytes(HiveThriftConstants.PLAIN_AUTH_CODE_2.length, HiveThriftConstants.PLAIN_AUTH_CODE_2); // write header

        } else {

            this.session.writeBytes(HiveThriftConstants.PLAIN_AUTH_CODE_5.length, HiveThriftConstants.PLAIN_AUTH_CODE_5); // write header

        }

        if (this.statement.connection.connectionSettings.noAuth) {

            user = "anonymous".toCharArray();
            password = "anonymous".toCharArray();

        } else {

            user = properties.getUser();
            if ((null == user) || (0 == user.length)) {
                throw this.statement.connection.exceptions.createError(7016);
            }
            password = properties.getPassword();
            if ((null == password) || (0 == password.length)) {
                throw this.statement.connection.exceptions.createError(7016);
            }

        }

        int length, actualLength;
        // The worst case is every char at bufferSize bytes, plus separators. A 5-char user and an
        // 8-char password with bufferSize 3 need (15 × 3) + 3 = 48 bytes; a need of 1100 would
        // allocate (1100 + 32) & ~15 = 1120.
        if (this.outBuffer.length < (length = (user.length + password.length + impersonateLength + 2) * this.statement.connection.bufferSize + 3)) {
            this.outBuffer = new byte[(length + 32) & ~15];
        }

        length = 0;
        try {

            if ( impersonateLength > 0 ) {

                // encode the user
                actualLength = this.statement.connection.configProvider.encode(user, 0, user.length, this.outBuffer, length);
                length += actualLength;

                this.outBuffer[length++] = (byte) 0x00;

                // encode the impersonate user
                actualLength = this.statement.connection.configProvider.encode(data, 0, impersonateLength, this.outBuffer, length);
                length += actualLength;

            } else {

                this.outBuffer[length++] = (byte) 0x00;
                // encode the user
                actualLength = this.statement.connection.configProvider.encode(user, 0, user.length, this.outBuffer, length);
                length += actualLength;

            }

            this.outBuffer[length++] = (byte) 0x00;

            // encode the password
            actualLength = this.statement.connection.configProvider.encode(password, 0, password.length, this.outBuffer, length);
            length += actualLength;

        }
        catch (Exception e) {
            throw this.statement.connection.exceptions.wrapError(e);
        }

        // The payload is sent as a 4-byte length and the bytes, and endStruct completes the
        // message.
        this.session.writeInt(length);
        this.session.writeBytes(length, this.outBuffer);

        this.session.endStruct();

        return;

    }

    /**
     * Sends varName as raw bytes, followed by message with a 4-byte length prefix, as one message
     * completed by endStruct. length may be smaller than message.length, which sends only a
     * prefix.
     */
    public void sendSessionData(
              byte[] varName
            , int length
            , byte[] message
            ) throws SQLException {

        this.resetReader();

        this.session.writeBytes(varName.length, varName);

        this.session.writeInt(length);
        this.session.writeBytes(length, message);

        this.session.endStruct();

    }

    /**
     * Sends data as one message, then a fixed five-byte message, each completed by its own
     * endStruct.
     */
    public void sendHandleData(byte[] data) throws SQLException {

        this.resetReader();

        this.session.writeBytes(data.length, data);
        this.session.endStruct();

        data = new byte[] {2, 0, 0, 0, 0};
        this.session.writeBytes(data.length, data);
        this.session.endStruct();

    }

    /**
     * Sends one message made of id, a 4-byte length and data.
     */
    public void sendTypedBytes(byte id, byte[] data) throws SQLException {

        this.resetReader();

        this.session.writeByte(id);
        this.session.writeInt(data.length);
        this.session.writeBytes(data.length, data);
        this.session.endStruct();

    }

    /**
     * Reads one status frame from a SocketReadBuffer: a status byte, then a 4-byte length. Returns
     * true only for length 0. A nonzero length skips its payload when positive and returns false,
     * and readers of any other kind also return false.
     */
    @Override
    public boolean isResultReady(

            ) throws SQLException {

        if (this.reader instanceof SocketReadBuffer) {

            // The SASL status byte and length are not in a 4-byte Thrift frame.
            this.reader.dataLength = 5;
            // A status byte of 72 is rejected. If the next three buffered bytes are T, T and P,
            // the error names the transport mismatch; otherwise error 7012 carries the byte's
            // value. All other status bytes are accepted.
            byte id = this.reader.readByte();
            if ((id != 0x05) && (id == 72)) {

                // 'H' followed by "TTP" means the server answered over HTTP
                if (this.reader.bytesInReadBuffer >= 4
                        && this.reader.readBuffer[this.reader.currentOffset] == 84
                        && this.reader.readBuffer[this.reader.currentOffset + 1] == 84
                        && this.reader.readBuffer[this.reader.currentOffset + 2] == 80) {
                    throw new SQLException("Received binary response when expecting  HTTP transport", "HY000", 6023);
                }
                throw this.statement.connection.exceptions.createError(7012, new String[] {Integer.toString(id)});

            }

            int length = this.reader.readInt();
            if (length != 0) {

                if (length > 0) {
                    this.reader.skipBytes(length);
                }
                return false;

            }

            return true;

        }

        return false;

    }

    /**
     * Reads a 4-byte length, fills the buffer with that many bytes for isImpala connections, then
     * drains with readWithTimeout. Any exception is swallowed, so the result is 0 when the first
     * read fails.
     */
    public int readAndSkipLength(

            ) {

        int length = 0;
        try {

            length = this.reader.readInt();

            if (((HiveConnection)this.statement.conn).isImpala) {
                this.reader.fillBuffer(length);
            }

            this.readWithTimeout();

        } catch (Exception e) {
        }
        return length;

    }

    /**
     * Returns the next byte, or 0 when the read throws.
     */
    public byte readByteOrZero(

            ) {

        byte value = 0;
        try {
            value = this.reader.readByte();
        } catch (SQLException e) {
        }
        return value;

    }

    /**
     * Sends OpenSession with the connection's protocol version and, when impersonateUser is set, a
     * one-entry configuration map naming the proxy user. It then stores the session handle from
     * the reply in session.sessionHandle.
     */
    @Override
    public void clearResults(

            ) throws SQLException {

        HiveConnection conn = (HiveConnection) this.statement.conn;

        char[] data = (this.statement.connection.connectionSettings.impersonateUser == null ? null : this.statement.connection.connectionSettings.impersonateUser.toCharArray());

        int offset = 0
          , scratchTo = 0
          , length = 12 // header, protocol version
           ;

        // An empty impersonate user is treated like none, so no map is sent.
        if ((null != data) && (data.length != 0)) {

            length += scratchTo + ((data.length * this.statement.connection.bufferSize) + 2) + 1 + 4;

        } else {

            data = null;

        }

        // The round-up works like this: a need of 100 bytes would allocate (100 + 32) & ~15 = 128
        // bytes.
        if (this.outBuffer.length < length) {
            this.outBuffer = new byte[(length + 32) & ~15];
        }

        // The request struct goes in field 1 of the arguments, followed by an i32 field 1 holding
        // the protocol version's enum ordinal.
        this.outBuffer[offset++] = 12;
        this.outBuffer[offset++] = 0;
        this.outBuffer[offset++] = 1;

        this.outBuffer[offset++] = 8; // i32 field 1: protocol version
        this.outBuffer[offset++] = 0;
        this.outBuffer[offset++] = 1;
        int protocolVersion = this.session.connection.connectionSettings.protocolVersion.ordinal();
        this.outBuffer[offset++] = (byte) (protocolVersion >> 24);
        this.outBuffer[offset++] = (byte) (protocolVersion >> 16);
        this.outBuffer[offset++] = (byte) (protocolVersion >> 8);
        this.outBuffer[offset++] = (byte) protocolVersion;

        if (null != data) {

            this.outBuffer[offset++] = 13; // map field 4: configuration
            this.outBuffer[offset++] = 0;
            this.outBuffer[offset++] = 4;
            this.outBuffer[offset++] = 11;
            this.outBuffer[offset++] = 11;
            int entries = 1;
            this.outBuffer[offset++] = (byte) (entries >> 24);
            this.outBuffer[offset++] = (byte) (entries >> 16);
            this.outBuffer[offset++] = (byte) (entries >> 8);
            this.outBuffer[offset++] = (byte) entries;

            // The map key is IMPALA_DOAS_USER_KEY for isImpala connections and HIVE_PROXY_USER_KEY
            // otherwise.
            int keyLength;
            if (conn.isImpala) {
                keyLength = HiveThriftConstants.IMPALA_DOAS_USER_KEY.length;
            } else {
                keyLength = HiveThriftConstants.HIVE_PROXY_USER_KEY.length;
            }
            this.outBuffer[offset++] = (byte) (keyLength >> 24);
            this.outBuffer[offset++] = (byte) (keyLength >> 16);
            this.outBuffer[offset++] = (byte) (keyLength >> 8);
            this.outBuffer[offset++] = (byte) keyLength;

            if (conn.isImpala) {
                System.arraycopy(HiveThriftConstants.IMPALA_DOAS_USER_KEY, 0, this.outBuffer, offset, keyLength);
            } else {
                System.arraycopy(HiveThriftConstants.HIVE_PROXY_USER_KEY, 0, this.outBuffer, offset, keyLength);
            }
            offset += keyLength;

            // Four bytes are reserved for the value length. The length is known only after
            // encoding and is filled in below.
            int lengthOffset = offset;
            offset += 4;

            int encodedLength;
            try {

                encodedLength = this.statement.connection.configProvider.encode(data, 0, data.length, this.outBuffer, offset);
                offset += encodedLength;

            } catch (Exception e) {
                throw this.statement.connection.exceptions.wrapError(e);
            }

            // Writes the encoded length into the reserved slot in big-endian order.
            this.outBuffer[lengthOffset] = (byte)(encodedLength >> 24);
            this.outBuffer[lengthOffset + 1] = (byte)(encodedLength >> 16);
            this.outBuffer[lengthOffset + 2] = (byte)(encodedLength >> 8);
            this.outBuffer[lengthOffset + 3] = (byte)encodedLength;

        }

        // Stop bytes for the request struct and for the arguments.
        this.outBuffer[offset++] = (byte)0x00;
        this.outBuffer[offset++] = (byte)0x00;

        int payloadLength = offset;

        // The payload is copied from outBuffer, after the call header and the 4-byte allowance.
        length = HiveThriftConstants.OPEN_SESSION_CALL_HEADER.length + 4 + payloadLength;
        this.pendingError = null;
        this.ensureBuffer(length);
        this.session.writeBytes(HiveThriftConstants.OPEN_SESSION_CALL_HEADER.length, HiveThriftConstants.OPEN_SESSION_CALL_HEADER);
        this.session.startStruct();
        this.session.writeBytes(payloadLength, this.outBuffer);

        this.session.endStruct();

        this.expectResponse(HiveThriftConstants.OPEN_SESSION_METHOD_NAME);

        outer:
        while (true) {

            byte tag = this.reader.readByte();
            if (0 == tag) {
                if (null != this.pendingError) {
                    throw this.pendingError;
                }
                return;
            }

            switch (this.reader.readShort()) {

                case 0 : // success

                    if (12 == tag) {

                        while (true) {

                            byte fieldType = this.reader.readByte();
                            if (0 == fieldType) {
                                continue outer;
                            }

                            switch (this.reader.readShort()) {

                                case  1 : // status

                                    if (12 == fieldType) {
                                        this.readInfoMessages();
                                    }
                                    continue;

                                case 2 : // server protocol version

                                    if (8 == fieldType) {
                                        int serverVersion = -1;
                                        this.reader.readInt();
                                    }
                                    continue;

                                case 3 : // session handle

                                    if (12 == fieldType) {

                                        // The handle is stored as 54 bytes: a 3-byte struct field
                                        // header, 49 bytes copied from the reply, and two zero
                                        // bytes left from allocation. Requests can then write it
                                        // right after their own field header.
                                        this.session.sessionHandle = new byte[54];
                                        this.session.sessionHandle[0] = 12;
                                        this.session.sessionHandle[1] = 0;
                                        this.session.sessionHandle[2] = 1;

                                        this.reader.readBytes(this.session.sessionHandle, 3, 49);

                                        // Up to two further fields after the 49 bytes are skipped,
                                        // each with one trailing byte.
                                        byte handleField = this.reader.readByte();
                                        if (0 != handleField) {

                                            this.reader.readShort(); // field
                                            this.reader.skipValue(true, handleField);
                                            this.reader.skipBytes(1);

                                        }

                                        handleField = this.reader.readByte();
                                        if (0 != handleField) {

                                            this.reader.readShort(); // field
                                            this.reader.skipValue(true, handleField);
                                            this.reader.skipBytes(1);

                                        }

                                    }
                                    continue;

                                // The configuration map in the reply is skipped.
                                case 4 : // configuration map

                                    if (13 == fieldType) {
                                        this.reader.skipValue(true, fieldType);
                                    }
                                    continue;

                                default :

                                    this.reader.skipValue(true, fieldType);
                                    continue;

                            }

                        }

                    }

                    this.reader.skipValue(false, tag);
                    continue;

                default:

                    this.reader.skipValue(false, tag);
                    continue;

            }

        }

    }

    /**
     * Parses a status struct: field 1 status code, field 2 list of info messages, field 4 error
     * code and field 5 error message. A status code of 3 or 4 stores error 6001 in pendingError;
     * other codes leave it unchanged.
     */
    protected void readInfoMessages(

            ) throws SQLException {

        int errorCode = 0;
        String message = null;

        StringBuilder messages = null
          , starMessages = null;

        int status = 0;

        for (byte typeId = this.reader.readByte(); 0 != typeId; typeId = this.reader.readByte()) {

            switch (this.reader.readShort()) {

                case 1 : // status code

                    status = this.reader.readInt();
                    break;

                // The info messages are joined as info_msgs = { "a", "b" }, and list elements that
                // are not strings are skipped.
                case 2 : { // info messages

                    byte elementType = this.reader.readByte();
                    int count = this.reader.readInt();
                    messages = new StringBuilder("info_msgs = { ");

                    for (int i = 0; i < count; ++i) {

                        if (elementType == 11) {

                            String text = this.reader.readLengthPrefixedString();
                            boolean starred = text.charAt(0) == '*';

                            if (i != 0) {
                                messages.append(", ");
                            }
                            messages.append('"').append(text).append('"');

                            if (starred) {

                                if (null == starMessages) {
                                    starMessages = new StringBuilder(" { ");
                                } else {
                                    starMessages.append(text);
                                    starMessages.append(';');
                                }

                            }

                        } else {

                            this.reader.skipValue(true, elementType);

                        }

                    }

                    messages.append(" }");
                    if (null != starMessages) {
                        starMessages.append("}");
                    }

                    break;

                }

                case 3 : // sql state

                    if (this.reader.readLengthPrefixedString().equals("08S01")) {
                        String warningState = "01000";
                    }
                    break;

                case 4 : // error code

                    errorCode = this.reader.readInt();
                    break;

                case 5 : // error message

                    message = this.reader.readLengthPrefixedString();
                    break;

                default :
                    break;

            }

        }

        if ((3 == status) || (4 == status)) {

            // Without an error message, the joined info text is used instead, cut to 1024
            // characters: 1500 characters become the first 1021 plus "...". With neither, a fixed
            // text is used.
            if ((null == message)) {
                if ((null != messages)) {

                    if (messages.length() > 1024) {
                        messages.setLength(1021);
                        messages.append("...");
                    }
                    message = messages.toString();

                } else {
                    message = "No error message returned";
                }
            }

            this.pendingError = this.statement.connection.exceptions.createError(6001, new String[] {message}, this.toSqlState((HiveConnection) this.statement.conn, message), errorCode);

        }

    }

    /**
     * Sends CloseSession when a session handle exists, and clears the handle when the reply ends.
     * Security wrapping is turned off if the header check fails, and again after the reply has
     * been read, before pendingError is thrown.
     */
    @Override
    public void flush(

            ) throws SQLException {

        if (null != this.session.sessionHandle) {

            this.resetReader();

            // The count is the header plus 4, the handle field (1 + 2 + the handle) and two stop
            // bytes.
            int length = HiveThriftConstants.CLOSE_SESSION_CALL_HEADER.length + 4 + 1 + 2 + this.session.sessionHandle.length
                                             + 1
                                             + 1 /* closing of arguments (0x00) */
                                             ;
            this.pendingError = null;
            this.ensureBuffer(length);
            this.session.writeBytes(HiveThriftConstants.CLOSE_SESSION_CALL_HEADER.length, HiveThriftConstants.CLOSE_SESSION_CALL_HEADER);
            this.session.startStruct();
            this.session.writeByte((byte) 12); // Field 1: Session Handle structure
            this.session.writeShort((short) 1); //  - field id
            this.session.writeBytes(this.session.sessionHandle.length, this.session.sessionHandle); //  - field value

            this.session.writeByte((byte) 0); // end of Session Handle structure
            this.session.writeByte((byte) 0); // end of arguments

            this.session.endStruct();

            try {
                this.expectResponse(HiveThriftConstants.CLOSE_SESSION_METHOD_NAME);
            } catch (SQLException e) {
                this.finishExecute2();
                throw e;
            }

            outer:
            while (true) {

                byte tag = this.reader.readByte();
                // The handle is cleared only at the reply's stop byte, so a failure while reading
                // leaves it set.
                if (0 == tag) {
                    this.session.sessionHandle = null;
                    break;
                }

                switch (this.reader.readShort()) {

                    case 0 : // success

                        if (12 == tag) {

                            while (true) {

                                byte fieldType = this.reader.readByte();
                                if (0 == fieldType) {
                                    continue outer;
                                }

                                switch (this.reader.readShort()) {

                                    case 1  : // status

                                        if (12 == fieldType) {
                                            this.readInfoMessages();
                                            continue;
                                        }
                                        break;

                                    default:
                                        break;

                                }

                                this.reader.skipValue(false, tag);

                            }

                        }

                        this.reader.skipValue(false, tag);
                        continue;

                    default:

                        this.reader.skipValue(false, tag);
                        continue;

                }

            }

        }

        this.finishExecute2(); // turn off write security even if the connection fails

        if (null != this.pendingError) {
              throw this.pendingError;
        }

    }

    /**
     * Calls the base readWithTimeout only when security wrapping is off and, under the new
     * protocol, only when lastRowCount is 0. Otherwise it does nothing.
     */
    @SuppressWarnings("javadoc")
    @Override
    protected void readWithTimeout(

            ) throws SQLException {

        // For example, under the new protocol with batchMode false, lastRowCount 40 skips the call
        // and lastRowCount 0 makes it.
        if (!this.batchMode
          && (!this.useNewProtocol || (0 == this.lastRowCount))) {

            super.readWithTimeout();

        }

    }

    /**
     * Writes an empty string-to-string map field in 9 bytes: the type byte, 2 id bytes, the key
     * and value types, and a zero count. executeSql reserves exactly this size for it.
     */
    protected void writeHeader(short field) throws SQLException {

        this.session.writeByte((byte) 13); // map
        this.session.writeShort(field);
        this.session.writeByte((byte) 11); // key type
        this.session.writeByte((byte) 11); // value type
        this.session.writeInt(0); // empty

    }

    /**
     * Under the older protocol, copies originalCount rows of the reply into a
     * BufferedFetchOperation, checking each value's header as setStreaming does, and then makes
     * that copy this.reader so later rows are read from it. Returns originalCount. Under the new
     * protocol, or with 0 rows, nothing is copied.
     */
    @Override
    public int bufferResultRows(HiveResultSet resultSet, int originalCount) throws SQLException {

        if (this.useNewProtocol) {

            // Handled in get logic
            return originalCount;

        }

        if (0 == originalCount) {
            return 0;
        }

        byte[] dest = new byte[BUFFER_SIZE];
        ColumnCollection columns = resultSet.result;

        int columnCount = columns.getCount(0);

        int fixedLength = 0
            , primaryLength = 0
            , secondaryLength = 0;

        HiveConnection connection = (HiveConnection)this.statement.conn;

        // A receiver left in connectionHelper is used once and then cleared; otherwise a new one
        // is sized to the reader's buffer.
        BufferedFetchOperation receiver;
        if (null == connection.connectionHelper) {
            receiver = new BufferedFetchOperation(this.statement.connection, this.reader.readBuffer.length);
        } else {
            receiver = (BufferedFetchOperation) connection.connectionHelper;
            connection.connectionHelper = null;
        }

        int rows = originalCount;

        try {

            // This is the same 8-byte row header as in setStreaming (5 columns give
            // 0x0F00010C00000005), and it is copied to the receiver before each row.
            long header = 0xf00010c00000000L | columnCount;

            for (; originalCount > 0; --originalCount) {

                if (header != this.reader.readLong()) {
                    this.readWithTimeout();
                    throw this.statement.connection.exceptions.createError(7001);
                }

                receiver.byteSource.writeLong(header);

                for (int i = 1; i <= columnCount; ++i) {

                    int type = ((ColumnDescriptor) columns.get(i)).accessor.getType();
                    switch (type) {

                        case 160 :
                        case 170 :

                            primaryLength = 7;
                            secondaryLength = 11;
                            fixedLength = -1;
                            break;

                        case 161 :

                            primaryLength = 4;
                            secondaryLength = 8;
                            fixedLength = 8;
                            break;

                        case 162 :

                            primaryLength = 5;
                            secondaryLength = 10;
                            fixedLength = 12;
                            break;

                        case 163 :

                            primaryLength = 3;
                            secondaryLength = 6;
                            fixedLength = 6;
                            break;

                        case 164 :

                            primaryLength = 2;
                            secondaryLength = 3;
                            fixedLength = 5;
                            break;

                        case 165 :
                        case 166 :

                            primaryLength = 6;
                            secondaryLength = 4;
                            fixedLength = 12;
                            break;

                        case 167 :

                            primaryLength = 1;
                            secondaryLength = 2;
                            fixedLength = 5;
                            break;

                        case 168 :

                            primaryLength = 7;
                            secondaryLength = 11;
                            fixedLength = -1;
                            break;

                        default:
                            break;

                    }

                    // Each value must start with a struct type byte.
                    if (12 != this.reader.readByte()) { // column type
                        this.readWithTimeout();
                        throw this.statement.connection.exceptions.createError(7001);
                    }

                    short shortTag = this.reader.readShort(); // tag ID

                    // As in setStreaming, type 163 with field id 4 is accepted. Here the id is
                    // also updated, so the copied header carries 4.
                    if (primaryLength != shortTag) {

                        if ((163 != type) || (4 != shortTag)) {
                            this.readWithTimeout();
                            throw this.statement.connection.exceptions.createError(7001);
                        }

                        primaryLength = 4;
                        secondaryLength = 8;
                        fixedLength = 8;

                    }

                    // dest[0..3] rebuild the value header: the struct type, the 2-byte field id
                    // and the value's type byte.
                    dest[0] = 12;
                    dest[1] = (byte)(primaryLength >> 8);
                    dest[2] = (byte)primaryLength; // field ID header
                    byte tag = this.reader.readByte();  // column value
                    dest[3] = tag;

                    // A fixed-size value is copied together with its 4 header bytes, fixedLength
                    // plus 4 bytes in one write.
                    if (secondaryLength == tag) {

                        if (0 < fixedLength) {

                            this.reader.readBytes(dest, 4, fixedLength);
                            receiver.byteSource.write(dest, 0, fixedLength + 4);

                        } else {

                            // A length-prefixed value gets a 10-byte header (4 header bytes, 2 id
                            // bytes, a 4-byte length). Then the length plus 2 bytes follow in
                            // chunks of BUFFER_SIZE, so a 600-byte string is copied as 256, 256
                            // and 90 bytes.
                            short fieldId = this.reader.readShort();
                            dest[4] = (byte)(fieldId >> 8);
                            dest[5] = (byte)fieldId;

                            fixedLength = this.reader.readInt();
                            dest[6] = (byte)(fixedLength >> 24);
                            dest[7] = (byte)(fixedLength >> 16);
                            dest[8] = (byte)(fixedLength >> 8);
                            dest[9] = (byte)fixedLength;
                            receiver.byteSource.write(dest, 0, 10);

                            fixedLength += 2;

                            int bytes;
                            for (; 0 < fixedLength; fixedLength -= bytes) {
                                bytes = fixedLength < BUFFER_SIZE ? fixedLength : BUFFER_SIZE;
                                this.reader.readBytes(dest, 0, bytes);
                                receiver.byteSource.write(dest, 0, bytes);
                            }

                        }

                    } else {

                        // An empty value is copied as its 4 header bytes; any other type byte is
                        // an error.
                        if (0 != tag) {
                            this.readWithTimeout();
                            throw this.statement.connection.exceptions.createError(7001);
                        }
                        receiver.byteSource.write(dest, 0, 4);

                    }

                }

                // The row's stop byte is passed to finishRow together with the current size.
                receiver.byteSource.finishRow(receiver.byteSource.size(), this.reader.readByte());

            }

            // The batch's three zero end bytes are checked, and are also written to the copy.
            if ((0 != this.reader.readByte()) || (0 != this.reader.readByte()) || (0 != this.reader.readByte())) { // vector end marker
                this.readWithTimeout();
                throw this.statement.connection.exceptions.createError(7001);
            }

            dest[0] = 0;
            dest[1] = 0;
            dest[2] = 0;
            receiver.byteSource.write(dest, 0, 3);

        }

        catch (ConversionException bce) {

            // A conversion failure while copying becomes error 6017 with state HY000.
            throw this.statement.connection.exceptions.createError(6017, "HY000");

        }

        // From here on, rows are read from the buffered copy until another method points reader
        // back at the transport.
        this.reader = receiver;

        return rows;

    }

    /**
     * Sends GetInfo for infoType and returns string field 1 of the reply's info value, or null
     * when the reply has none.
     */
    @Override
    public String getInfo(int infoType) throws SQLException {

        String value = null;
        this.resetReader();
        // The count is the header plus 4, the session handle field, the i32 info type field (1 + 2
        // + 4) and two stop bytes.
        int length = HiveThriftConstants.GET_INFO_CALL_HEADER.length + 4 + 1 + 2 + this.session.sessionHandle.length
                + 1 + 2 + 4 + 1 + 1;
        this.pendingError = null;
        this.ensureBuffer(length);
        this.session.writeBytes(HiveThriftConstants.GET_INFO_CALL_HEADER.length, HiveThriftConstants.GET_INFO_CALL_HEADER);
        this.session.startStruct();
        this.session.writeByte((byte) 12); // field 1: session handle
        this.session.writeShort((short) 1);
        this.session.writeBytes(this.session.sessionHandle.length, this.session.sessionHandle);
        this.session.writeByte((byte) 8); // field 2: info type
        this.session.writeShort((short) 2);
        this.session.writeInt(infoType);
        this.session.writeByte((byte) 0);
        this.session.writeByte((byte) 0);
        this.session.endStruct();

        this.expectResponse(HiveThriftConstants.GET_INFO_METHOD_NAME);

        outer:
        while (true) {

            byte tag = this.reader.readByte();
            if (0 == tag) {
                if (null != this.pendingError) {
                    throw this.pendingError;
                }
                return value;
            }

            switch (this.reader.readShort()) {

                case 0 : // success

                    if (12 == tag) {

                        fields:
                        while (true) {

                            byte fieldType = this.reader.readByte();
                            if (0 == fieldType) {
                                continue outer;
                            }

                            switch (this.reader.readShort()) {

                                case 1 : // status

                                    if (12 == fieldType) {
                                        this.readInfoMessages();
                                        continue;
                                    }
                                    break;

                                case 2 : // info value

                                    if (12 == fieldType) {

                                        while (true) {

                                            byte valueType = this.reader.readByte();
                                            if (0 == valueType) {
                                                continue fields;
                                            }

                                            switch (this.reader.readShort()) {

                                                case 1 : // string value

                                                    if (11 == valueType) {
                                                        int valueLength = this.reader.readInt();
                                                        value = this.reader.readString(valueLength);
                                                        continue;
                                                    }
                                                    break;

                                                default:
                                                    break;

                                            }

                                            this.reader.skipValue(true, valueType);

                                        }

                                    }
                                    break;

                                default:
                                    break;

                            }

                            this.reader.skipValue(false, tag);

                        }

                    }

                    this.reader.skipValue(false, tag);
                    continue;

                default:

                    this.reader.skipValue(false, tag);
                    continue;

            }

        }

    }

    /**
     * Sends GetTables with schema and table patterns and a list of table type names, then reads
     * the reply as an operation. Returns false without sending anything when a catalog is given or
     * no recognized type is requested.
     */
    public boolean getTables(MetadataArgs args) throws SQLException {

        this.resetReader();
        HiveConnection conn = (HiveConnection) this.statement.conn;

        String catalog = (String) args.get(1);
        if ((null != catalog) && (0 != catalog.length())) { // Hive does not support catalog

            return false;

        }

        // A missing or empty pattern becomes "%".
        String schemaPattern = (String) args.get(2);
        if ((null == schemaPattern) || (0 == schemaPattern.length())) {
            schemaPattern = "%"; // every schema
        }

        String tableName = (String) args.get(3);
        if ((null == tableName) || (0 == tableName.length())) {
            tableName = "%"; // every table
        }

        // Type names in this array that are not recognized are ignored.
        String[] types = (String[]) args.get(4);

        boolean isTabled = false
            , isViewed = false
            , isAliased = false
            , isSystem = false
            , isGlobal = false
            , isLocal = false
            , isSynonym = false
            ;

        int length = -1;
        if (!(conn.isImpalaNoneAuth() && !conn.kerberosAuth)) {

            length = HiveThriftConstants.GET_TABLES_CALL_HEADER.length + 4 + 1 + 2 + this.session.sessionHandle.length
                       + 1 + 2 + 4 // empty catalog
                       + 1 + 2 + 4 + schemaPattern.length() // schema name pattern
                       + 1 + 2 + 4 + tableName.length() // table name pattern
                       + 1 + 2 + 1 + 4 // table types list header
                       + 1 + 1
                       ;

        }

        this.pendingError = null;

        int typeCount = 0;

        // Without types, every kind is requested: 7 names for isImpala connections and 11
        // otherwise. In the second case TABLE adds managed and external, VIEW adds virtual view,
        // and SYSTEM adds index table.
        if (null == types) {

            isTabled = isViewed = isSystem = isGlobal = isLocal = isAliased = isSynonym = true;

            if (conn.isImpala) {

                typeCount = 7;

                if (!conn.isImpalaNoneAuth()) {

                    length = length + 4 + HiveThriftConstants.TABLE_TYPE_NAME.length + 4 + HiveThriftConstants.VIEW_TYPE_NAME.length + 4 + HiveThriftConstants.SYSTEM_TABLE_TYPE_NAME.length + 4 + HiveThriftConstants.GLOBAL_TEMPORARY_TYPE_NAME.length
                                + 4 + HiveThriftConstants.LOCAL_TEMPORARY_TYPE_NAME.length + 4 + HiveThriftConstants.ALIAS_TYPE_NAME.length + 4 + HiveThriftConstants.SYNONYM_TYPE_NAME.length;

                }

            } else {

                typeCount = 11;

                length = length + 4 + HiveThriftConstants.TABLE_TYPE_NAME.length + 4 + HiveThriftConstants.MANAGED_TABLE_TYPE_NAME.length + 4 + HiveThriftConstants.EXTERNAL_TABLE_TYPE_NAME.length + 4 + HiveThriftConstants.VIEW_TYPE_NAME.length + 4 + HiveThriftConstants.VIRTUAL_VIEW_TYPE_NAME.length + 4 + HiveThriftConstants.SYSTEM_TABLE_TYPE_NAME.length + 4 + HiveThriftConstants.INDEX_TABLE_TYPE_NAME.length
                            + 4 + HiveThriftConstants.GLOBAL_TEMPORARY_TYPE_NAME.length + 4 + HiveThriftConstants.LOCAL_TEMPORARY_TYPE_NAME.length + 4 + HiveThriftConstants.ALIAS_TYPE_NAME.length + 4 + HiveThriftConstants.SYNONYM_TYPE_NAME.length
                            ;

            }

        } else {

            // For example, TABLE and VIEW on a connection that is not isImpala give typeCount 5.
            // They are sent as the TABLE, MANAGED_TABLE, EXTERNAL_TABLE, VIEW and VIRTUAL_VIEW
            // names, in that order.
            for (int i = 0; i < types.length; ++i) {

                if (types[i].equals("TABLE")) {

                    isTabled = true;
                    ++typeCount;

                    if (!conn.isImpala) {

                        ++typeCount; // managed table
                        ++typeCount; // external table
                        length += 4 + HiveThriftConstants.TABLE_TYPE_NAME.length;

                        length += 4 + HiveThriftConstants.MANAGED_TABLE_TYPE_NAME.length;

                        length += 4 + HiveThriftConstants.EXTERNAL_TABLE_TYPE_NAME.length;

                    } else if (!conn.isImpalaNoneAuth()) {

                        length += 4 + HiveThriftConstants.TABLE_TYPE_NAME.length;

                    }

                } else if (types[i].equals("VIEW")) {

                    isViewed = true;
                    ++typeCount;

                    if (!conn.isImpala) {

                        ++typeCount; // virtual view
                        length += 4 + HiveThriftConstants.VIEW_TYPE_NAME.length;

                        length += 4 + HiveThriftConstants.VIRTUAL_VIEW_TYPE_NAME.length;

                    } else if (!conn.isImpalaNoneAuth()) {

                        length += 4 + HiveThriftConstants.VIEW_TYPE_NAME.length;

                    }

                } else if (types[i].equals("SYSTEM") || types[i].equals("SYSTEM TABLE")) {

                    isSystem = true;
                    ++typeCount;

                    if (!conn.isImpala) {

                        ++typeCount; // index table
                        length += 4 + HiveThriftConstants.SYSTEM_TABLE_TYPE_NAME.length;

                        length += 4 + HiveThriftConstants.INDEX_TABLE_TYPE_NAME.length;

                    } else if (!conn.isImpalaNoneAuth()) {

                        length += 4 + HiveThriftConstants.SYSTEM_TABLE_TYPE_NAME.length;

                    }

                } else if (types[i].equals("GLOBAL TEMPORARY")) {

                    isGlobal = true;
                    ++typeCount;

                    if (!conn.isImpalaNoneAuth()) {

                        length = length + 4 + HiveThriftConstants.GLOBAL_TEMPORARY_TYPE_NAME.length;

                    }

                } else if (types[i].equals("LOCAL TEMPORARY")) {

                    isLocal = true;
                    ++typeCount;

                    if (!conn.isImpalaNoneAuth()) {

                        length = length + 4 + HiveThriftConstants.LOCAL_TEMPORARY_TYPE_NAME.length;

                    }

                } else if (types[i].equals("ALIAS")) {

                    isAliased = true;
                    ++typeCount;

                    if (!conn.isImpalaNoneAuth()) {

                        length = length + 4 + HiveThriftConstants.ALIAS_TYPE_NAME.length;

                    }

                } else if (types[i].equals("SYNONYM")) {

                    isSynonym = true;
                    ++typeCount;

                    if (!conn.isImpalaNoneAuth()) {

                        length = length + 4 + HiveThriftConstants.SYNONYM_TYPE_NAME.length;

                    }

                }

            }

        }

        // When every flag is false, nothing recognizable was asked for, and no request is sent.
        if (!isTabled && !isViewed && !isSystem && !isGlobal && !isLocal && !isAliased && !isSynonym) {
            return false; // not a valid request
        }

        this.ensureBuffer(length);
        this.session.writeBytes(HiveThriftConstants.GET_TABLES_CALL_HEADER.length, HiveThriftConstants.GET_TABLES_CALL_HEADER);
        this.session.startStruct();
        this.session.writeByte((byte) 12); // field 1: session handle
        this.session.writeShort((short) 1); //  - field id
        this.session.writeBytes(this.session.sessionHandle.length, this.session.sessionHandle); //  - struct

        this.session.writeByte((byte) 11); // field 2: catalog - empty
        this.session.writeShort((short) 2); //  - field id
        this.session.writeInt(0);

        this.session.writeByte((byte) 11); // field 3: schema pattern
        this.session.writeShort((short) 3); //  - field id
        this.session.writeInt(schemaPattern.length());
        // Each char is written as its low 8 bits, one byte per char, matching the length counted
        // in chars.
        for (int i = 0; i < schemaPattern.length(); ++i) {
            this.session.writeByte((byte)schemaPattern.charAt(i)); //  - field value
        }

        this.session.writeByte((byte) 11); // field 4: table name pattern
        this.session.writeShort((short) 4); //  - field id
        this.session.writeInt(tableName.length());
        for (int i = 0; i < tableName.length(); ++i) {
            this.session.writeByte((byte)tableName.charAt(i)); //  - field value
        }

        // The list header holds the string element type and typeCount. The names follow in the
        // fixed order below, each with a 4-byte length.
        this.session.writeByte((byte) 15); // field 5: types list
        this.session.writeShort((short) 5); //  - field id
        this.session.writeByte((byte) 11); // element type
        this.session.writeInt(typeCount); // element count

        if (isTabled) {

            this.session.writeInt(HiveThriftConstants.TABLE_TYPE_NAME.length); // length
            this.session.writeBytes(HiveThriftConstants.TABLE_TYPE_NAME.length, HiveThriftConstants.TABLE_TYPE_NAME);

            if (!conn.isImpala) {

                this.session.writeInt(HiveThriftConstants.MANAGED_TABLE_TYPE_NAME.length); // length
                this.session.writeBytes(HiveThriftConstants.MANAGED_TABLE_TYPE_NAME.length, HiveThriftConstants.MANAGED_TABLE_TYPE_NAME);

                this.session.writeInt(HiveThriftConstants.EXTERNAL_TABLE_TYPE_NAME.length); // length
                this.session.writeBytes(HiveThriftConstants.EXTERNAL_TABLE_TYPE_NAME.length, HiveThriftConstants.EXTERNAL_TABLE_TYPE_NAME);

            }

        }

        if (isViewed) {

            this.session.writeInt(HiveThriftConstants.VIEW_TYPE_NAME.length); // length
            this.session.writeBytes(HiveThriftConstants.VIEW_TYPE_NAME.length, HiveThriftConstants.VIEW_TYPE_NAME);

            if (!conn.isImpala) {

                this.session.writeInt(HiveThriftConstants.VIRTUAL_VIEW_TYPE_NAME.length); // length
                this.session.writeBytes(HiveThriftConstants.VIRTUAL_VIEW_TYPE_NAME.length, HiveThriftConstants.VIRTUAL_VIEW_TYPE_NAME);

            }

        }

        if (isSystem) {

            this.session.writeInt(HiveThriftConstants.SYSTEM_TABLE_TYPE_NAME.length); // length
            this.session.writeBytes(HiveThriftConstants.SYSTEM_TABLE_TYPE_NAME.length, HiveThriftConstants.SYSTEM_TABLE_TYPE_NAME);

            if (!conn.isImpala) {

                this.session.writeInt(HiveThriftConstants.INDEX_TABLE_TYPE_NAME.length); // length
                this.session.writeBytes(HiveThriftConstants.INDEX_TABLE_TYPE_NAME.length, HiveThriftConstants.INDEX_TABLE_TYPE_NAME);

            }

        }

        if (isGlobal) {

            this.session.writeInt(HiveThriftConstants.GLOBAL_TEMPORARY_TYPE_NAME.length); // length
            this.session.writeBytes(HiveThriftConstants.GLOBAL_TEMPORARY_TYPE_NAME.length, HiveThriftConstants.GLOBAL_TEMPORARY_TYPE_NAME);

        }

        if (isLocal) {

            this.session.writeInt(HiveThriftConstants.LOCAL_TEMPORARY_TYPE_NAME.length); // length
            this.session.writeBytes(HiveThriftConstants.LOCAL_TEMPORARY_TYPE_NAME.length, HiveThriftConstants.LOCAL_TEMPORARY_TYPE_NAME);

        }

        if (isAliased) {

            this.session.writeInt(HiveThriftConstants.ALIAS_TYPE_NAME.length); // length
            this.session.writeBytes(HiveThriftConstants.ALIAS_TYPE_NAME.length, HiveThriftConstants.ALIAS_TYPE_NAME);

        }

        if (isSynonym) {

            this.session.writeInt(HiveThriftConstants.SYNONYM_TYPE_NAME.length); // length
            this.session.writeBytes(HiveThriftConstants.SYNONYM_TYPE_NAME.length, HiveThriftConstants.SYNONYM_TYPE_NAME);

        }

        this.session.writeByte((byte) 0); // end of structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();
        // The reply is parsed like an execute reply, so it can build operationHandle for the rows
        // that follow.
        this.readOperationResponse(HiveThriftConstants.GET_TABLES_METHOD_NAME);

        return true;

    }

    /**
     * Sends GetColumns with schema, table and column patterns, each "%" when empty, and reads the
     * reply as an operation. Returns false without sending anything when a catalog is given.
     */
    public boolean getColumns(MetadataArgs args) throws SQLException {

        this.resetReader();
        HiveConnection conn = (HiveConnection) this.statement.conn;

        String catalog = (String) args.get(1);
        if ((null != catalog) && (0 != catalog.length())) { // Hive does not support catalog

            return false;

        }

        String schemaPattern = (String) args.get(2);
        if ((null == schemaPattern) || (0 == schemaPattern.length())) {
            schemaPattern = "%";
        }

        String tableName = (String) args.get(3);
        if ((null == tableName) || (0 == tableName.length())) {
            tableName = "%";
        }

        String columnName = (String) args.get(4);
        if ((null == columnName) || (0 == columnName.length())) {
            columnName = "%";
        }

        int length = -1;
        if (!(conn.isImpalaNoneAuth() && !conn.kerberosAuth)) {

            // Each pattern field costs 1 type byte, 2 id bytes, a 4-byte length and one byte per
            // char.
            length = HiveThriftConstants.GET_COLUMNS_CALL_HEADER.length + 4 + 1 + 2 + this.session.sessionHandle.length
                       + 1 + 2 + 4 // empty catalog
                       + 1 + 2 + 4 + schemaPattern.length() // schema name pattern
                       + 1 + 2 + 4 + tableName.length() // table name pattern
                       + 1 + 2 + 4 + columnName.length() // column name pattern
                       + 1 + 1
                       ;

        }

        this.pendingError = null;

        this.ensureBuffer(length);
        this.session.writeBytes(HiveThriftConstants.GET_COLUMNS_CALL_HEADER.length, HiveThriftConstants.GET_COLUMNS_CALL_HEADER);
        this.session.startStruct();
        this.session.writeByte((byte) 12); // field 1: session handle
        this.session.writeShort((short) 1); //  - field id
        this.session.writeBytes(this.session.sessionHandle.length, this.session.sessionHandle); //  - struct

        this.session.writeByte((byte) 11); // field 2: catalog - empty
        this.session.writeShort((short) 2); //  - field id
        this.session.writeInt(0);

        this.session.writeByte((byte) 11); // field 3: schema pattern
        this.session.writeShort((short) 3); //  - field id
        this.session.writeInt(schemaPattern.length());
        for (int i = 0; i < schemaPattern.length(); ++i) {
            this.session.writeByte((byte)schemaPattern.charAt(i)); //  - field value
        }

        this.session.writeByte((byte) 11); // field 4: table name pattern
        this.session.writeShort((short) 4); //  - field id
        this.session.writeInt(tableName.length());
        for (int i = 0; i < tableName.length(); ++i) {
            this.session.writeByte((byte)tableName.charAt(i)); //  - field value
        }

        this.session.writeByte((byte) 11); // field 5: column name pattern
        this.session.writeShort((short) 5); //  - field id
        this.session.writeInt(columnName.length());
        for (int i = 0; i < columnName.length(); ++i) {
            this.session.writeByte((byte)columnName.charAt(i)); //  - field value
        }

        this.session.writeByte((byte) 0); // end of structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();
        this.readOperationResponse(HiveThriftConstants.GET_COLUMNS_METHOD_NAME);

        return true;

    }

    /**
     * Sends a catalog call whose arguments after the session handle are strings, numbered from
     * field 2 (GetCatalogs has none; GetPrimaryKeys has catalog, schema and table). A null value
     * is left out. The reply is read as getTables reads its own.
     */
    public boolean getMetadata(byte[] header, byte[] methodName, String... values) throws SQLException {

        // Any open operation is closed first, as in executeSql.
        if (this.needsFlush) {
            this.closeResponse();
        }
        this.resetReader();

        // Values are encoded first so the exact size is known: each value that is not null adds 1
        // + 2 + 4 + its encoded length.
        byte[][] encoded = new byte[values.length][];
        int length = header.length + 4 + 1 + 2 + this.session.sessionHandle.length + 1 + 1;
        try {
            for (int i = 0; i < values.length; ++i) {
                if (null != values[i]) {
                    // The encoding buffer allows bufferSize bytes per char and is then trimmed to
                    // the encoded length.
                    byte[] bytes = new byte[values[i].length() * this.session.connection.bufferSize];
                    encoded[i] = Arrays.copyOf(bytes, this.session.connection.configProvider.encode(values[i], bytes, 0));
                    length += 1 + 2 + 4 + encoded[i].length;
                }
            }
        } catch (ConversionException bce) {
            throw this.session.connection.exceptions.wrapError(bce);
        }

        this.pendingError = null;
        this.ensureBuffer(length);
        this.session.writeBytes(header.length, header);
        this.session.startStruct();
        this.session.writeByte((byte) 12); // field 1: session handle
        this.session.writeShort((short) 1); //  - field id
        this.session.writeBytes(this.session.sessionHandle.length, this.session.sessionHandle); //  - struct

        // A value keeps its position as field id i + 2 even when earlier values are null. For
        // example, the values null, "s" and "t" are sent as fields 3 and 4.
        for (int i = 0; i < values.length; ++i) {
            if (null != encoded[i]) {
                this.session.writeByte((byte) 11); // field 2 on: a string
                this.session.writeShort((short) (i + 2)); //  - field id
                this.session.writeInt(encoded[i].length);
                this.session.writeBytes(encoded[i].length, encoded[i]);
            }
        }

        this.session.writeByte((byte) 0); // end of structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();
        this.readOperationResponse(methodName);

        return true;

    }

    /**
     * Turns on wrapping of both buffers only when the negotiated QOP is above 1. It also sets
     * batchMode, so readWithTimeout stops calling the base implementation.
     */
    public void enableSecurity(
            SaslQopWrapper qopWrapper
            ) {

        if (1 < qopWrapper.getQop()) {
            this.batchMode = true;
            this.session.enableSecurity(qopWrapper);
            this.reader.enableSecurity(qopWrapper);
        }

    }

    /**
     * Undoes enableSecurity unconditionally. flush calls it after the close reply, and also when
     * the reply header fails.
     */
    public void finishExecute2(

            ) {

        this.session.disableSecurity();
        this.reader.disableSecurity();
        this.batchMode = false;

    }

    /**
     * Polls getOperationStatus until the operation leaves the running and pending states, sleeping
     * asyncPollDelayInterval milliseconds between polls. If the statement is canceled meanwhile,
     * one cancel request is sent. It returns normally for a finished operation, and throws error
     * 6078 with state HY008 when the operation ended canceled or after a cancel was sent.
     */
    protected void waitForCompletion(

            ) throws SQLException {

        boolean sendOnce = false;

        // A value of 0 or less polls without pausing.
        long port = ((HiveConnection) this.statement.conn).asyncPollDelayInterval;
        while (true) {

            HiveThriftConstants.OperationState operationState = this.getOperationStatus();

            if ((HiveThriftConstants.OperationState.RUNNING_STATE != operationState)
               && (HiveThriftConstants.OperationState.PENDING_STATE != operationState)) {

                if (!sendOnce && (HiveThriftConstants.OperationState.CANCELED_STATE != operationState)) {
                    return;
                }
                throw this.statement.connection.exceptions.createError(6078, "HY008");

            }

            // send the cancel request only once
            if (!sendOnce && this.statement.canceled) {

                // statement.canceled is reset, so a later statement does not inherit it.
                this.cancelOperation();
                this.statement.canceled = false;
                sendOnce = true;

            }

            if (port > 0L) {
                try {
                    Thread.sleep(port);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is reported as an
                    // SQLException.
                    Thread.currentThread().interrupt();
                    throw this.statement.connection.exceptions.wrapError(e);
                }
            }

        }

    }

    /**
     * Sends GetDelegationToken with owner and renewer, and returns the token string that
     * readOperationResponse takes from the reply, or null when the reply holds none.
     */
    @Override
	public String getDelegationToken(
            String owner
			, String renewer
			) throws SQLException {

        this.delegationToken = null;

        if (this.needsFlush) {
            this.closeResponse();
        }
        this.resetReader();

        byte[] owrenerBytes;
        int owlength;
        // Encoding buffers allow bufferSize bytes per char, rounded up to a multiple of 64: 10
        // chars with bufferSize 3 reserve 64 bytes.
        owrenerBytes = new byte[((owner.length()*this.session.connection.bufferSize + 63) & ~63)];
        try {
            owlength = this.session.connection.configProvider.encode(owner, owrenerBytes, 0);
        } catch (ConversionException bce) {
            throw this.session.connection.exceptions.wrapError(bce);
        }

        byte[] renewerBytes;
        int renewerLength;
        renewerBytes = new byte[((renewer.length()*this.session.connection.bufferSize + 63) & ~63)];
        try {
            renewerLength = this.session.connection.configProvider.encode(renewer, renewerBytes, 0);
        } catch (ConversionException bce) {
            throw this.session.connection.exceptions.wrapError(bce);
        }

        this.ensureBuffer(HiveThriftConstants.GET_DELEGATION_TOKEN_CALL_HEADER.length + 4 + 1 + 2 + this.session.sessionHandle.length
            + 1 + 2 + 4 + owlength /* owner */
            + 1 + 2 + 4 + renewerLength /* renewer */
            + 1 + 1 /* closing of arguments (0x00), end of operation (0x00) */
            );

        this.session.writeBytes(HiveThriftConstants.GET_DELEGATION_TOKEN_CALL_HEADER.length, HiveThriftConstants.GET_DELEGATION_TOKEN_CALL_HEADER);

        this.session.startStruct();
        this.session.writeByte((byte) 12); // field 1: session handle tag
        this.session.writeShort((short) 1); //  - field ID
        this.session.writeBytes(this.session.sessionHandle.length, this.session.sessionHandle);

        this.session.writeByte((byte) 11); // field 2: owner
        this.session.writeShort((short) 2); //  - field ID
        this.session.writeInt(owlength);
        this.session.writeBytes(owlength, owrenerBytes);

        this.session.writeByte((byte) 11); // field 3: renewer
        this.session.writeShort((short) 3); //  - field id
        this.session.writeInt(renewerLength);
        this.session.writeBytes(renewerLength, renewerBytes);

        this.session.writeByte((byte) 0); // end of structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();

        // The method name makes readOperationResponse store field 2 of the reply in
        // delegationToken.
        this.readOperationResponse(HiveThriftConstants.GET_DELEGATION_TOKEN_METHOD_NAME);

        return this.delegationToken;

	}

	/**
	 * Sends the token with the cancel call header and parses the reply as an operation reply.
	 */
	@Override
	public void cancelDelegationToken(
	        String token
	        ) throws SQLException {

	    this.sendTokenRequest(token, HiveThriftConstants.CANCEL_DELEGATION_TOKEN_CALL_HEADER);
        this.readOperationResponse(HiveThriftConstants.CANCEL_DELEGATION_TOKEN_METHOD_NAME);

	}

    /**
     * Works like cancelDelegationToken, but with the renew header and method name.
     */
    @Override
    public void renewDelegationToken(
            String token
            ) throws SQLException {

        this.sendTokenRequest(token, HiveThriftConstants.RENEW_DELEGATION_TOKEN_CALL_HEADER);
        this.readOperationResponse(HiveThriftConstants.RENEW_DELEGATION_TOKEN_METHOD_NAME);

    }

    /**
     * Closes any open operation, then writes a request made of the session handle and the token
     * under the given call header. The caller reads the reply.
     */
    private void sendTokenRequest(
	        String token
	        , byte[] header
	        ) throws SQLException {

        if (this.needsFlush) {
            this.closeResponse();
        }
        this.resetReader();

        // Allows bufferSize bytes per char, with no rounding.
        byte[] tokenBytes = new byte[token.length() * this.session.connection.bufferSize];
        int tokenLength;
        try {
            tokenLength = this.session.connection.configProvider.encode(token, tokenBytes, 0);
        } catch (ConversionException bce) {
            throw this.session.connection.exceptions.wrapError(bce);
        }

        this.ensureBuffer(header.length + 4 + 1 + 2 + this.session.sessionHandle.length /* session handle */
            + 1 + 2 + 4 + tokenLength /* token */
            + 1 + 1 /* closing of arguments (0x00), end of operation (0x00) */
            );

        this.session.writeBytes(header.length, header);

        this.session.startStruct();
        this.session.writeByte((byte) 12); // field 1: session handle tag
        this.session.writeShort((short) 1); //  - field ID
        this.session.writeBytes(this.session.sessionHandle.length, this.session.sessionHandle);

        this.session.writeByte((byte) 11); // field 2: token
        this.session.writeShort((short) 2); //  - field ID
        this.session.writeInt(tokenLength); // token length
        this.session.writeBytes(tokenLength, tokenBytes); // bind the tokenBytes

        this.session.writeByte((byte) 0); // end of structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();

	}

    /**
     * Sends GetOperationStatus for operationHandle and returns the state that fromOrdinal maps
     * from the reply's field 2. An error message in the reply becomes error 6001 unless the state
     * is canceled or an error was already recorded, and the recorded error is thrown at the stop
     * byte.
     */
    public HiveThriftConstants.OperationState getOperationStatus(

            ) throws SQLException {

        int status = 0;
        this.resetReader();
        this.pendingError = null;
        this.ensureBuffer(HiveThriftConstants.GET_OPERATION_STATUS_CALL_HEADER.length + 4 + 3
            + this.operationHandle.length + 2);

        this.session.writeBytes(HiveThriftConstants.GET_OPERATION_STATUS_CALL_HEADER.length, HiveThriftConstants.GET_OPERATION_STATUS_CALL_HEADER);
        this.session.startStruct();

        this.session.writeByte((byte) 12);
        this.session.writeShort((short) 1);
        this.session.writeBytes(this.operationHandle.length, this.operationHandle);
        this.session.writeByte((byte) 0); // end of structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();

        this.expectResponse(HiveThriftConstants.GET_OPERATION_STATUS_METHOD_NAME);

        int errorCode = -1;
        String message = null;

        outer:
        while (true) {

            byte tag = this.reader.readByte();
            if (0 == tag) {

                // status stays 0 when the reply has no state field, and fromOrdinal maps that
                // value.
                HiveThriftConstants.OperationState state = HiveThriftConstants.OperationState.fromOrdinal(status);

                if ((HiveThriftConstants.OperationState.CANCELED_STATE != state) && (null == this.pendingError) && (null != message)) {
                    this.pendingError = this.statement.connection.exceptions.createError(6001, new String[] {message}, this.toSqlState((HiveConnection) this.statement.conn, message), errorCode);
                }

                if (null != this.pendingError) {
                    throw this.pendingError;
                }

                return state;

            }

            switch (this.reader.readShort()) {

                case 0 : // success

                    if (12 == tag) {

                        while (true) {

                            byte fieldType = this.reader.readByte();
                            if (0 == fieldType) {
                                continue outer;
                            }

                            switch (this.reader.readShort()) {

                                case 1 : // status

                                    if (12 == fieldType) {
                                        this.readInfoMessages();
                                    }
                                    continue;

                                case 2 : // operation state

                                    status = this.reader.readInt();
                                    continue;

                                case 3 : // sql state

                                    if (this.reader.readLengthPrefixedString().equals("08S01")) {
                                        String warningState = "01000";
                                    }
                                    continue;

                                case 4 : // error code

                                    errorCode = this.reader.readInt();
                                    continue;

                                case 5 : // error message

                                    message = this.reader.readLengthPrefixedString();
                                    continue;

                                default:

                                    this.reader.skipValue(true, fieldType);
                                    continue;

                            }

                        }

                    }

                    this.reader.skipValue(false, tag);
                    continue;

                default:

                    this.reader.skipValue(false, tag);
                    continue;

            }

        }

    }

    /**
     * Sends CancelOperation for operationHandle and reads the reply. It does nothing when no
     * handle has been built yet.
     */
    public void cancelOperation(

            ) throws SQLException {

        if (null == this.operationHandle) {
            return;
        }

        this.resetReader();
        this.pendingError = null;
        this.ensureBuffer(HiveThriftConstants.CANCEL_OPERATION_CALL_HEADER.length + 4 + 3
            + this.operationHandle.length + 2);

        this.session.writeBytes(HiveThriftConstants.CANCEL_OPERATION_CALL_HEADER.length, HiveThriftConstants.CANCEL_OPERATION_CALL_HEADER);
        this.session.startStruct();

        this.session.writeByte((byte) 12);
        this.session.writeShort((short) 1);
        this.session.writeBytes(this.operationHandle.length, this.operationHandle);
        this.session.writeByte((byte) 0); // end of structure
        this.session.writeByte((byte) 0); // end of arguments

        this.session.endStruct();

        this.expectResponse(HiveThriftConstants.CANCEL_OPERATION_METHOD_NAME);

        outer:
        while (true) {

            byte tag = this.reader.readByte();
            if (0 == tag) {
                if (null != this.pendingError) {
                    throw this.pendingError;
                }
                return;
            }

            switch (this.reader.readShort()) {

                case 0 : // success

                    if (12 == tag) {

                        while (true) {

                            byte fieldType = this.reader.readByte();
                            if (0 == fieldType) {
                                continue outer;
                            }

                            switch (this.reader.readShort()) {

                                case 1  : // status

                                    if (12 == fieldType) {
                                        this.readInfoMessages();
                                        continue;
                                    }
                                    break;

                                default:
                                    break;

                            }

                            this.reader.skipValue(true, fieldType);

                        }

                    }

                    this.reader.skipValue(false, tag);
                    continue;

                default:

                    this.reader.skipValue(false, tag);
                    continue;

            }

        }

    }

    @Override
    public InputStream getCharacterStream(int value) {
        return this.openBinaryStream(value);
    }

    @Override
    public InputStream getBinaryStream(int value) {
        return this.openTextStream(value);
    }

    /**
     * Input stream over the reply bytes of one value, limited to rowLimit bytes and sharing
     * streamOffset and fetchDone with the outer object. Only read(byte[], int, int) moves data.
     */
    public class ResultStream extends InputStream {
        int rowLimit;
        boolean binaryMode;

        void startStream(
                int limit
                , boolean binary
                ) {

            this.rowLimit = limit;
            streamOffset = 0;
            this.binaryMode = binary;
            fetchDone = false;

        }

        @Override
        public int available() {
            return 0;
        }

        @Override
        public void close() {}

        @Override
        public void mark(int arg0) {}

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public int read() {
            return 0;
        }

        @Override
        public int read(byte[] dest) {
            return 0;
        }

        @Override
        public void reset() {}

        @Override
        public long skip(long arg0) {
            return 0L;
        }

        /**
         * Reads at most length bytes without going past rowLimit: with rowLimit 100, streamOffset
         * 90 and length 50, only 10 are read. Text mode copies straight from the reader's buffer.
         * An exception is logged and reported as end of stream.
         */
        @Override
        public int read(byte[] dest, int offset, int length) {

            if ((streamOffset != this.rowLimit) && !fetchDone) {

                int newOffset = length;

                if ((streamOffset + length) > this.rowLimit) {
                    newOffset = this.rowLimit - streamOffset;
                }

                int result;
                try {

                    if (!this.binaryMode) {
                        result = readFromBuffer(dest, offset, newOffset);
                    } else {
                        result = readBuffered(dest, offset, length, newOffset);
                        if (result == 0) {
                            return -1;
                        }
                    }

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return -1;
                }

                streamOffset += result;
                return result;

            }

            // Returns -1 once rowLimit bytes have been delivered or fetchDone is set.
            return -1;

        }

    }

}
