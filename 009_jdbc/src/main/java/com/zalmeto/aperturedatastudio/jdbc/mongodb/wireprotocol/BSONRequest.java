/*
 * Sends requests to a MongoDB server over a shared SocketConnection and reads the BSON replies
 * back as rows, cursors, command results and server facts. Each public operation builds a
 * RequestMessage, writes it with sendMessage, then calls readReply with requestId - 1 to parse the
 * reply header and set batchCount and cursorId. The readRow methods then take documents from the
 * reply body. If the reply carries a cursor document, they walk its batch array, and they call
 * getMoreResults for further batches while cursorId is nonzero. Several instances can share one
 * connection; connection.wireProtocol records which one is reading, and a new sender copies the
 * previous owner's unread bytes into that owner's overflow buffer. The order needed is
 * resetCursorState, then send, then readReply, then the row reads, and finally killCursor or
 * drainCursor.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBError;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBQueryPushDownInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBScanner;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBServerInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBStats;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.BufferedNetworkStream;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.ResponseBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.SocketConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolService;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Transliterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Utf8StringDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Each instance holds the cursor and row state for one request at a time, and resetCursorState
 * clears that state between requests. The same instance also answers the schema-tool calls. For
 * some of them it delegates to the session or to MongoDBScanner; the others return fixed values or
 * throw.
 */
public class BSONRequest implements SchemaToolService {

    /**
     * This connection is shared with other instances, and its wireProtocol field points at
     * whichever instance last sent through sendMessage.
     */
    public SocketConnection connection;
    /**
     * Starts at 0 and is post-incremented on every send, so after a send the id of the request
     * just written is requestId - 1. That is the value passed to readReply.
     */
    int requestId;
    /**
     * rowsRead counts documents taken since the last readReply reset it to 0, and batchCount is
     * the document count of that reply. rowsRead can grow past batchCount while rows come from a
     * cursor batch array.
     */
    int rowsRead;
    int batchCount;
    /**
     * Nonzero while the server holds more results. getMoreResults returns 0 at once when it is 0,
     * and killCursor then sends nothing.
     */
    long cursorId;
    /**
     * Raw namespace bytes. setNamespace splits them into databaseName and collectionName, which
     * the getMore and killCursors command documents use.
     */
    private byte[] namespaceBytes;
    private String databaseName;
    private String collectionName;
    MongoDBSession session;
    private NestedSelect query;
    /**
     * Created lazily by preserveUnreadBytes and reused through reset(). It holds the rest of this
     * request's reply after another instance has taken the connection.
     */
    private BufferedNetworkStream overflowBuffer;
    /**
     * Either the connection's input channel or, after preserveUnreadBytes, the overflow buffer.
     * sendMessage always points it back at the connection's channel.
     */
    private ResponseBuffer inputBuffer;
    protected MongoDBError errorFactory;
    private MongoDBStats stats;
    /**
     * usesPushDown and hasHavingClause are recomputed on every executeQuery. pushDownAggregate is
     * set there only on servers at version 20600 or above, and readReply clears it after one use.
     */
    public boolean usesPushDown;
    private boolean pushDownAggregate;
    private boolean hasHavingClause;

    /**
     * cursorReader wraps the embedded cursor document, and batchReader iterates its batch array.
     * batchPositions is the element tuple that is reused for every batch step and that
     * readRowOrFetch reloads.
     */
    protected BsonDocumentReader cursorReader;
    protected BsonDocumentReader batchReader;
    protected int[] batchPositions;
    /**
     * Set by sendMessage to 2013 when the last message's opCode was 2013 and to 1 otherwise. It is
     * passed to readHeader when the reply is parsed.
     */
    int messageFlags;
    public static final String KILL_CURSORS_COMMAND = "killCursors";

    /**
     * Without this constructor stats stays null, so killCursor and resetCursorState skip the
     * statistics updates.
     */
    public BSONRequest(MongoDBSession session, SocketConnection connection, MongoDBStats stats) {
        this(session, connection);
        this.stats = stats;
    }

    /**
     * The error factory and the input channel are taken once here. sendMessage refreshes
     * inputBuffer again on every send.
     */
    public BSONRequest(MongoDBSession session, SocketConnection connection) {
        this.overflowBuffer = null;
        this.requestId = 0;

        this.connection = connection;
        this.session = session;
        this.errorFactory = session.getMongoDBError();
        this.inputBuffer = this.connection.getInputChannel();
    }

    @Override
    public boolean useUpperCaseIdentifiers() {
        // Reads the session option on every call rather than caching it.
        return session.getConfigOptions().getBooleanOption("UppercaseIdentifiers");
    }

    /**
     * Once a cursor batch reader exists, only its array decides the answer. The open server cursor
     * is not considered, so this returns false at the end of a batch even when getMoreResults
     * could fetch more.
     */
    public boolean hasMoreRows() {
        if (this.batchReader != null) {
            return this.batchReader.hasNext();
        }

        return this.rowsRead < this.batchCount;
    }

    /**
     * Runs the cursor adjustment without expecting a cursor, so a plain reply document is accepted
     * as a row.
     */
    public boolean readRow(BsonDocumentReader reader) {
        return this.readRowChecked(reader, true, false);
    }

    /**
     * Passes validate=true, which adjustReaderForCursor receives as bExpectCursor. A first
     * document whose leading field is not the cursor field then returns false.
     */
    public boolean readRowValidated(BsonDocumentReader reader) {
        return this.readRowChecked(reader, true, true);
    }

    /**
     * Skips adjustReaderForCursor completely, so a cursor envelope document is handed back as it
     * is. drainCursor relies on this.
     */
    public boolean readRowUnchecked(BsonDocumentReader reader) {
        return this.readRowChecked(reader, false, false);
    }

    /**
     * Takes rows from three sources in turn: the next document in the current reply, then the next
     * element of the cursor batch array, then a getMore round trip. Example: a reply with
     * batchCount 1 whose document holds a cursor with 3 batch rows. Call one accepts it and is
     * repositioned onto batch row 1 (rowsRead 1). Calls two and three take rows 2 and 3 from
     * batchReader (rowsRead 3). Call four runs getMoreResults.
     */
    private boolean readRowChecked(BsonDocumentReader reader, boolean checkCursor, boolean validate) {
        boolean more;

        if (this.rowsRead < this.batchCount) {
            // Loads the next document of the reply body into the caller's reader.
            this.inputBuffer.accept(reader);

            if (checkCursor) {
                // If the document is a cursor reply, this repositions the reader onto the first
                // batch row. A false result returns before rowsRead is counted.
                boolean cursorOk = this.adjustReaderForCursor(reader, validate);

                if (!cursorOk) {
                    return false;
                }
            }

            ++this.rowsRead;
            return true;
        } else if (this.batchReader != null && this.batchReader.hasNext()) {
            // Fills batchPositions with the next array element. The reader is then pointed at it
            // inside the cursor reply's buffer instead of reading more from the network.
            this.batchReader.readNextElement(this.batchPositions);
            reader.load(this.cursorReader.getBuffer(), this.batchPositions);
            ++this.rowsRead;
            return true;
        } else {
            // getMoreResults goes through readReply, which resets rowsRead to 0 and sets a new
            // batchCount. It returns 0 with no I/O when cursorId is 0, and that ends the
            // iteration.
            more = this.getMoreResults() != 0;

            if (more) {
                // The first document of the getMore reply goes through the same cursor adjustment,
                // which replaces batchReader with that reply's batch array.
                this.inputBuffer.accept(reader);

                if (checkCursor) {
                    boolean cursorOk = this.adjustReaderForCursor(reader, validate);

                    if (!cursorOk) {
                        return false;
                    }
                }

                ++this.rowsRead;
            }

            return more;
        }
    }

    /**
     * Reads normally before any row has been taken or when no batch element is recorded. Otherwise
     * it reloads the current batch element without advancing, so repeated calls return the same
     * document.
     */
    public boolean readRowOrFetch(BsonDocumentReader reader) {
        if (this.rowsRead < 1 || this.batchPositions == null) {
            return this.readRow(reader);
        } else {
            reader.load(this.cursorReader.getBuffer(), this.batchPositions);
            return true;
        }
    }

    /**
     * Returns false only when id, a batch array and ns are all present and the array is empty. If
     * any of them is missing it returns true, leaves the reader on the envelope document and keeps
     * the old batch state, although cursorReader has already been replaced.
     */
    protected boolean parseCursorReply(BsonDocumentReader reader) {

        // The "cursor" field was read; it's an embedded document so load a
        // nested BsonDocumentReader on it.
        this.cursorReader = new BsonDocumentReader();
        byte[] buffer = reader.getBuffer();
        int[] cursorRef = reader.findField(cursorKey);
        this.cursorReader.load(buffer, cursorRef);

        // First look for "id" and "firstBatch" or "nextBatch"; if those are
        // found, look for "ns".
        int[] idRef = null;
        int[] batchRef = null;
        int[] nsRef = null;
        // The batch array is looked up only after id is found, firstBatchKey before nextBatchKey,
        // and ns only after a batch array is found.
        idRef = this.cursorReader.findField(idKey);
        if (idRef != null) {
            batchRef = this.cursorReader.findField(firstBatchKey);
            if (batchRef == null) {
                batchRef = this.cursorReader.findField(nextBatchKey);
            }
            if (batchRef != null) {
                nsRef = this.cursorReader.findField(nsKey);
            }
        }

        // Ok, everything was found, so set up the actual result set for the
        // rest of the cursor processing.
        if (idRef != null && batchRef != null && nsRef != null) {
            // The cursor id is read as a 64-bit value from the id field's value position.
            this.cursorId = BsonDocumentReader.readInt64(buffer, idRef[1]);
            // A BSON string value is a 4-byte length, the bytes, and a NUL, so the copy starts 4
            // bytes in and drops 5. Example: nsRef[2] of 12 copies 7 bytes.
            byte[] ns = new byte[nsRef[2] - 5];
            System.arraycopy(buffer, nsRef[1] + 4, ns, 0, nsRef[2] - 5);
            // Records the namespace so later getMore and killCursors requests name the same
            // database and collection.
            this.setNamespace(ns);

            // The actual row documents can be found in firstBatch/nextBatch.
            this.batchReader = new BsonDocumentReader();
            this.batchReader.load(buffer, batchRef);

            // Now that the batch reader is ready, we need to position it
            // (or return false if there were no rows found in the reply).
            if (!this.batchReader.hasNext()) {
                return false;
            }
            // A new tuple is allocated per cursor reply; readRowChecked and readRowOrFetch then
            // reuse it for every element of this batch.
            this.batchPositions = new int[3];
            this.batchReader.readNextElement(this.batchPositions);
            // The caller's reader now points at the first row document, not at the cursor
            // envelope.
            reader.load(buffer, this.batchPositions);
        }

        return true;
    }

    /**
     * Copies batchCount into the statistics even when no cursor is open. On OP_MSG sessions it
     * sends a killCursors command and reads its reply so no unread response stays on the stream.
     * The legacy path sends a KillCursorsMessage and reads nothing back. cursorId itself is not
     * cleared here.
     */
    public void killCursor() {
        if (null != this.stats) {
            this.stats.nativeRowsFromServer = this.batchCount;
        }

        if (this.cursorId == 0L) {
            return;
        }

        if (this.session.useOpMsg()) {
            MsgMessage killCursor = new MsgMessage(this.session);
            BsonDocument requestObject = new BsonDocument();
            requestObject.addElement(new BsonStringElement("killCursors", this.collectionName));
            BsonArray cursorArray = new BsonArray("cursors");
            // Array elements are keyed by their decimal index, so the single cursor id goes in
            // element 0.
            cursorArray.addElement(new OpMsgLongElement("0", this.cursorId));
            requestObject.addElement(cursorArray);
            requestObject.addElement(new BsonStringElement("$db", this.databaseName));
            killCursor.setBody(requestObject);
            this.sendMessage(killCursor);
            // The reply is read but its document is not examined. readReply still overwrites
            // rowsRead, batchCount and, on this path, cursorId.
            this.readReply(this.requestId - 1);
        } else {
            KillCursorsMessage kc = new KillCursorsMessage();
            kc.addId(this.cursorId);
            this.sendPlainMessage(kc);
        }
    }

    /**
     * Clears query, row, batch reader and cursor state before a new request. batchCount is left as
     * it is, and the next readReply overwrites batchCount.
     */
    protected void resetCursorState() {
        this.query = null;
        this.rowsRead = 0;
        // Only the raw bytes are cleared; databaseName and collectionName keep their last values
        // until setNamespace finds a new separator.
        this.namespaceBytes = null;
        this.cursorId = 0L;
        this.batchReader = null;
        this.batchPositions = null;

        if (null != this.stats) {
            this.stats.reset();
        }
    }

    int getRequestId() {
        return this.requestId;
    }

    int getRowsRead() {
        return this.rowsRead;
    }

    int getBatchSize() {
        return this.batchCount;
    }

    /**
     * True while the current reply has unread documents or the server cursor is still open.
     */
    boolean hasRemainingRows() {
        return this.rowsRead < this.batchCount || this.cursorId != 0L;
    }

    /**
     * Unlike hasRemainingRows, this uses <=, so it is still true when every document has been
     * read. Example: batchCount 3, rowsRead 3, cursorId 0 gives true here and false in
     * hasRemainingRows.
     */
    boolean canContinueReading() {
        return this.rowsRead <= this.batchCount || this.cursorId != 0L;
    }

    long getCursorId() {
        return this.cursorId;
    }

    void setCursorId(long cursorId) {
        this.cursorId = cursorId;
    }

    /**
     * Splits at the first character with code 46. If that character is at index 3, the first three
     * characters become databaseName and everything after it, later 46s included, becomes
     * collectionName. A null namespace, or one without that character, leaves both names
     * unchanged.
     */
    void setNamespace(byte[] namespace) {
        this.namespaceBytes = namespace;

        if (this.namespaceBytes != null) {
            String nsString = new String(this.namespaceBytes, 0, this.namespaceBytes.length, StandardCharsets.UTF_8);
            int dotIndex = nsString.indexOf(46);
            if (dotIndex != -1) {
                this.databaseName = nsString.substring(0, dotIndex);
                this.collectionName = nsString.substring(dotIndex + 1);
            }
        }

    }

    SocketConnection getConnection() {
        return this.connection;
    }

    /**
     * Added to the body length so that startMessage gets the total of header plus body.
     */
    private static int headerSize = 16;

    protected void sendMessage(RequestMessage message) throws PhoenixException {
        // If we have an existing wire protocol writer on this connection, some
        // handling is needed.
        if (this.connection.wireProtocol != null) {

            // If we're reusing this wire protocol writer, that simply means
            // we're again using the input buffer for reading. However, it's
            // possible that the MongoDBReader left unread rows. So, here we
            // read any leftover rows from the cursor until we hit the end of
            // message.
            if (this == this.connection.wireProtocol) {
                this.inputBuffer.skipRemainder();
            }
            // That wasn't the same wire protocol object, so we need to preserve
            // any bytes we read for that request.
            else {
                // This is called on the previous owner, which then releases the connection and
                // reads the rest of its reply from its own overflow copy.
                this.connection.wireProtocol.preserveUnreadBytes();
            }
        }

        // This instance now owns the connection's input stream, and any overflow buffer it used
        // before is dropped.
        this.connection.wireProtocol = this;
        this.inputBuffer = this.connection.getInputChannel();
        // Messages that carry a collection name update the namespace used by later getMore and
        // killCursors requests.
        byte[] collectionName = message.getCollectionNameBytes();
        if (null != collectionName) {
            this.setNamespace(collectionName);
        }

        RequestBuffer out = this.connection.getOutputChannel();
        CompressedMessage compressor = this.session.getCompressor();
        // The compressor stands in for the message from here on, so the length and the write below
        // are the compressed ones.
        if (compressor != null) {
            // makes compressor ready to deal with the specified message
            compressor.prepare(this.session.compressorType, message, out);
            // replace the original with the compressor for message length calculation
            message = compressor;
        }

        out.startMessage(headerSize + message.getLength());

        // Post-increment: the header carries the current id and the field moves to the next one,
        // which is why replies are matched with requestId - 1.
        out.writeInt(this.requestId++);
        out.writeInt(-1);

        message.write(out);

        // in compressed mode the final flush() happens once the whole compressed message has been inserted
        // in the out buffer  see CompressedMessage.write
        if (compressor == null) {
            out.flush();
        }

        // Remembers the message kind so that the next readHeader is told which reply layout to
        // expect.
        this.messageFlags = message.opCode == 2013 ? 2013 : 1;

        // Resets the input positions so the next readHeader starts on a fresh reply.
        this.inputBuffer.resetPositions();
    }

    /**
     * Writes a message without taking connection ownership, skipping leftovers, compressing or
     * resetting input positions. The legacy write paths follow it with readUpdateResult, which
     * sends its own request through sendMessage.
     */
    private void sendPlainMessage(RequestMessage message) throws PhoenixException {
        byte[] collectionName = message.getCollectionNameBytes();
        if (null != collectionName) {
            this.setNamespace(collectionName);
        }

        RequestBuffer out = this.connection.getOutputChannel();

        out.startMessage(headerSize + message.getLength());

        out.writeInt(this.requestId++);
        out.writeInt(-1);

        message.write(out);

        out.flush();
    }

    /**
     * inUnread is the count of bytes already buffered but not consumed, and messageUnread is the
     * count of the current reply's bytes still on the socket. Example: messageLength 1000,
     * bytesRead 600, writePos 700, readPos 650. That copies 50 buffered bytes, then pulls 400 more
     * from the stream, so the socket is left at the next message for the new owner.
     */
    private void preserveUnreadBytes() throws PhoenixException {
        // Check to see how many bytes remain in the network input stream.
        int inUnread = this.inputBuffer.writePos - this.inputBuffer.readPos;
        int messageUnread = this.inputBuffer.messageLength - this.inputBuffer.bytesRead;

        // Nothing left, so nothing to preserve.
        if (inUnread == 0 && messageUnread == 0) {
            // With nothing left, the connection is simply released and no overflow copy is made.
            this.connection.wireProtocol = null;
            this.inputBuffer = this.connection.getInputChannel();
            return;
        }

        // If anything is left to be read, copy it into the overflow buffer
        // so this request can still read it after the connection is reused.
        if (this.overflowBuffer == null) {
            this.overflowBuffer = new BufferedNetworkStream(this.connection, 24);
        } else {
            this.overflowBuffer.reset();
        }

        // The counters are carried over so the overflow buffer tracks the same progress through
        // the message as the original input buffer did.
        this.overflowBuffer.messageLength = this.inputBuffer.messageLength;
        this.overflowBuffer.bytesRead = this.inputBuffer.bytesRead;
        if (inUnread > 0) {
            System.arraycopy(this.inputBuffer.buffer, this.inputBuffer.readPos, ((ResponseBuffer) this.overflowBuffer).buffer, 0, inUnread);
            this.overflowBuffer.writePos = inUnread;
        }
        if (messageUnread > 0) {
            this.overflowBuffer.fillFromStream(this.inputBuffer.inputStream, messageUnread);
        }

        this.connection.wireProtocol = null;
        // Later row reads by this instance continue from the copy while the socket serves the new
        // owner.
        this.inputBuffer = this.overflowBuffer;
    }

    /**
     * Clears state, then decides from the query's user data whether any aggregate, group-by,
     * having, sort, skip or limit part is present. If so it sends an aggregate request, otherwise
     * a plain query. It returns the document count of the first reply. Timing is logged at FINER
     * in the finally block, so a failed call still logs, with a count of 0.
     */
    public int executeQuery(NestedSelect query) {
        this.resetCursorState();
        this.query = query;
        long startTime = 0L;
        int rows = 0;
        if (this.session.logBuilder.isFinerLoggable()) {
            startTime = System.currentTimeMillis();
        }

        try {
            this.usesPushDown = false;
            this.pushDownAggregate = false;
            this.hasHavingClause = false;
            boolean createCursor = true;
            if (query != null) {
                Object userData = query.getUserData();

                if (userData != null) {
                    // User data is cast without a check, so any non-null user data must be a
                    // MongoDBQueryPushDownInfo.
                    MongoDBQueryPushDownInfo pushDownInfo = (MongoDBQueryPushDownInfo)userData;
                    if (null != pushDownInfo.getBSONAggregates() || null != pushDownInfo.getBSONGroupByColumns() || null != pushDownInfo.getBSONHavingCondition() || null != pushDownInfo.getBSONSortConditions() || null != pushDownInfo.getBSONSkipClause() || null != pushDownInfo.getBSONLimitClause()) {
                        this.usesPushDown = true;
                        // Only here does readReply get the flag to validate the reply as an
                        // aggregate result; on older servers the aggregate request is sent without
                        // that check.
                        if (this.session.getServerInfo().getServerVersion() >= 20600L) {
                            this.pushDownAggregate = this.usesPushDown;
                        }

                        if (pushDownInfo.getBSONHavingCondition() != null) {
                            this.hasHavingClause = true;
                        }
                    }
                }
            }
            AuthCommandBuilder commandBuilder = new AuthCommandBuilder(this.session);
            RequestMessage request;
            if (this.usesPushDown) {
                request = commandBuilder.buildAggregateQuery(query);
            } else {
                request = commandBuilder.buildQuery(query, createCursor);
            }

            this.sendMessage(request);
            // Parses the reply to the request just sent; the id passed is the one sendMessage
            // wrote.
            rows = this.readReply(this.requestId - 1);
        } finally {
            if (startTime != 0L) {
                LogBuilder logBuilder = this.session.logBuilder.startLogMessage(false, startTime);
                logBuilder.addLogPair("cursorID", this.cursorId).addLogPair("fetchSize", this.session.getNativeFetchSize()).addLogPair("count", rows).log(Level.FINER, "BSONRequest.executeQuery");
            }

        }

        return rows;
    }

    /**
     * An empty batch sends nothing. Otherwise the rows are split by the BatchUpdateChunkSize
     * option and each chunk goes out as one write command. Its reply is read before the next chunk
     * is sent and must hold exactly one document, which executeWriteCommand checks and turns into
     * an exception on failure.
     */
    public void executeBatchUpdate(RowBatch batchToExecute) {
        if (batchToExecute.rows.length == 0) {
            return;
        }

        // split the rows into chunks of the configured batch update size
        RowBatch[] batches = batchToExecute.split(
                this.session.getSessionOptions().getIntOption("BatchUpdateChunkSize"));

        CommandBuilder commandBuilder = new CommandBuilder(this.session);
        for (int i = 0; i < batches.length; ++i) {
            commandBuilder.setBatch(batches[i]);
            RequestMessage commandMessage = commandBuilder.buildWriteCommand();
            this.sendMessage(commandMessage);
            this.readReply(this.requestId - 1);
            if (this.batchCount == 1) {
                this.executeWriteCommand();
            } else {
                ErrorFactory.error(9542);
            }
        }
    }

    /**
     * Servers at version 20600 or above take the write-command path. Older ones get a legacy
     * InsertMessage, and the outcome is fetched by a separate request through readUpdateResult,
     * named by the table's store.
     */
    public void executeUpdateCommand(RowBatch batchToExecute) {
        if (this.session.getServerInfo().getServerVersion() >= 20600L) {
            this.executeBatchUpdate(batchToExecute);
        } else {
            this.resetCursorState();
            this.sendPlainMessage(new InsertMessage(this.session, batchToExecute));
            this.readUpdateResult(batchToExecute.table.getCatalog().getStore().getName());
        }
    }

    /**
     * The same version switch as executeUpdateCommand, with an UpdateMessage on the legacy path.
     */
    public void executeLegacyBatch(RowBatch batchToExecute) {
        if (this.session.getServerInfo().getServerVersion() >= 20600L) {
            this.executeBatchUpdate(batchToExecute);
        } else {
            this.resetCursorState();
            UpdateMessage message = new UpdateMessage(this.session, batchToExecute);

            // sendPlainMessage is called queryDocuments.length times with the same message object, and
            // the outcome is checked after every send.
            for (int i = 0; i < message.queryDocuments.length; ++i) {
                this.sendPlainMessage(message);
                this.readUpdateResult(batchToExecute.table.getCatalog().getStore().getName());
            }
        }
    }

    /**
     * Sends a delete command built for the table. It returns the n count from the single reply
     * document, or -1 when that field is missing or the reply does not hold exactly one document.
     */
    public int executeStatement(TableMeta table) {
        CommandBuilder commandBuilder = new CommandBuilder(this.session);
        RequestMessage commandMessage = commandBuilder.buildDelete(table);
        this.sendMessage(commandMessage);
        this.readReply(this.requestId - 1);
        int modifiedCount = -1;
        if (this.batchCount == 1) {
            modifiedCount = this.executeWriteCommand();
        } else {
            ErrorFactory.error(9542);
        }

        return modifiedCount;
    }

    /**
     * On older servers this sends a DeleteMessage once per entry of its documents array, checking
     * the outcome after each send. Unlike the other legacy paths it does not reset cursor state
     * first; readUpdateResult resets it before each check.
     */
    public void executeLegacyUpdate(RowBatch batchToExecute) {
        if (this.session.getServerInfo().getServerVersion() >= 20600L) {
            this.executeBatchUpdate(batchToExecute);
        } else {
            DeleteMessage message = new DeleteMessage(this.session, batchToExecute);

            for (int i = 0; i < message.documents.length; ++i) {
                this.sendPlainMessage(message);
                this.readUpdateResult(batchToExecute.table.getCatalog().getStore().getName());
            }
        }
    }

    /**
     * Reads the single reply document through readRow, so the cursor adjustment applies to it. The
     * document is parsed into write results and n is taken as the modified count (-1 if absent).
     * If ok is true, any write or write-concern errors are raised; if ok is not true, commandNotOk
     * is thrown with the parser's message or a generic one.
     */
    protected int executeWriteCommand() {
        BsonDocumentReader reader = new BsonDocumentReader();
        this.readRow(reader);
        WriteResultParser results;
        try {
            results = new WriteResultParser(reader, this.connection.bufferPool);
        } catch (LoadException e) {
            throw this.errorFactory.utilException(e);
        }

        int modifiedCount = -1;
        int[] nRef = reader.findField(nKey);
        if (nRef != null) {
            // The n value is read as a 32-bit integer without checking its type byte.
            modifiedCount = BsonDocumentReader.readInt32(reader.getBuffer(), nRef[1]);
        }

        // isTrueValue accepts only a double 1.0 or an int32 1, so ok stored in any other type
        // counts as a failure here.
        if (isTrueValue(reader.document, reader.findField(okKey))) {
            this.checkWriteErrors(results);
        } else {
            String errorMsg = results.getErrorMessage();
            if (errorMsg == null) {
                errorMsg = "Write failed. Please check server logs for more details.";
            }

            throw this.errorFactory.commandNotOk(errorMsg);
        }

        return modifiedCount;
    }

    /**
     * Collects each error as "code : message", the write-concern error first and then each write
     * error, one per line, and throws writeError when anything was collected. Example: one
     * write-concern error and two write errors give three lines. With no errors it returns
     * normally.
     */
    protected void checkWriteErrors(WriteResultParser results) {
        StringBuilder messageBuffer = new StringBuilder();
        WriteResultParser.WriteConcernError wce = results.getWriteConcernError();
        if (wce != null) {
            messageBuffer.append(wce.getCode()).append(" : ").append(wce.getMessage());
        }

        WriteResultParser.WriteError[] writeErrors = results.getWriteErrors();
        if (writeErrors.length > 0) {
            if (messageBuffer.length() > 0) {
                messageBuffer.append('\n');
            }

            for(int i = 0; i < writeErrors.length; ++i) {
                if (i > 0) {
                    messageBuffer.append('\n');
                }

                messageBuffer.append(writeErrors[i].getCode()).append(" : ").append(writeErrors[i].getMessage());
            }
        }

        if (messageBuffer.length() > 0) {
            throw this.errorFactory.writeError(messageBuffer.toString());
        }
    }

    /**
     * Key bytes matched by dollarErrKey; calculateUsesAuth checks this key before errmsgKey.
     */
    private static final byte[] dollarErrBytes = new byte[]{36, 101, 114, 114};
    private static final ByteKeyMatcher dollarErrKey = new ByteKeyMatcher(dollarErrBytes, 0, dollarErrBytes.length);

    /**
     * Works only while the session's auth flag is still null; once it is set, later calls only
     * log. It sends a probe request and reads the first document. An empty document, or one with
     * neither error field, sets the flag false. An error message sets it to whatever
     * MongoDBError.isAuthError says about that text.
     */
    public void calculateUsesAuth(String dbName) {
        byte[] buffer = null;
        int[] dollarErrTuple = null;
        if (this.session.getLogBuilder().isFinestLoggable()) {
            this.session.getLogBuilder().addSection("BSONRequest.calculateUsesAuth");
            this.session.getLogBuilder().addLogPair("dbName", dbName);
            this.session.getLogBuilder().addLogPair("session.getUsesAuth()", this.session.getUsesAuth());
        }

        // Need auth?
        if (null == this.session.getUsesAuth()) {
            AuthCommandBuilder commandBuilder = new AuthCommandBuilder(this.session);
            RequestMessage request = commandBuilder.buildUsesAuthRequest(dbName);
            this.sendMessage(request);

            // The header is read here directly instead of through readReply, so the push-down
            // checks and the session call counter are not involved.
            this.inputBuffer.readHeader(this.messageFlags, this.requestId - 1);
            ReplyMessage replyMessage = new ReplyMessage(this.session, this.inputBuffer, this.errorFactory);
            this.rowsRead = 0;
            this.batchCount = replyMessage.readHeader(request.opCode);
            this.cursorId = replyMessage.getCursorId();

            // Read the first row.
            BsonDocumentReader rowReader = new BsonDocumentReader();
            // The auth flag is still null at this point, so adjustReaderForCursor skips its
            // topologyVersion and ok checks for this document.
            boolean rc = this.readRow(rowReader);

            boolean needAuth = false;
            if (this.session.getLogBuilder().isFinestLoggable()) {
                this.session.getLogBuilder().addLogPair("positionOnNextRowWithCursorAdjustment", rc);
                this.session.getLogBuilder().addLogPair("rowReader.document.length", rowReader.document.length);
            }

            if (0 == rowReader.document.length) {
                this.session.setUsesAuth(false);
            } else {
                buffer = rowReader.getBuffer();
                if (null == (dollarErrTuple = rowReader.findField(dollarErrKey))) {
                    if (null == (dollarErrTuple = rowReader.findField(errmsgKey))) {
                        if (this.session.getLogBuilder().isFinestLoggable()) {
                            this.session.getLogBuilder().addText("Failed to find $err or errmsg field");
                        }

                        this.session.setUsesAuth(false);
                    } else {
                        String msg = new String(buffer, dollarErrTuple[1], dollarErrTuple[2], StandardCharsets.UTF_8);
                        needAuth = MongoDBError.isAuthError(msg);
                        if (this.session.getLogBuilder().isFinestLoggable()) {
                            this.session.getLogBuilder().addLogPair("needAuth", needAuth);
                        }

                        this.session.setUsesAuth(needAuth);
                    }
                } else {
                    String msg = new String(buffer, dollarErrTuple[1], dollarErrTuple[2], StandardCharsets.UTF_8);
                    needAuth = MongoDBError.isAuthError(msg);
                    if (this.session.getLogBuilder().isFinestLoggable()) {
                        this.session.getLogBuilder().addLogPair("needAuth", needAuth);
                    }

                    this.session.setUsesAuth(needAuth);
                }
            }
        }

        if (this.session.getLogBuilder().isFinestLoggable()) {
            this.session.getLogBuilder().endSection();
            this.session.getLogBuilder().log(Level.FINEST, "BSONRequest.calculateUsesAuth");
        }

    }

    /**
     * Reads the type byte at tuple[0] and the value at tuple[1] in little-endian order. Type 1 is
     * true only for the double 1.0, and type 16 only for the int32 1. Example: value bytes 01 00
     * 00 00 under type 16 give true, while a double 0.5 gives false. Any other type, or a null
     * buffer or tuple, gives false.
     */
    protected boolean isTrueValue(byte[] buffer, int[] tuple) {
        boolean bRet = false;
        if (buffer != null && tuple != null) {
            byte type = buffer[tuple[0]];
            int start = tuple[1];
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            switch(type) {
                case 1:
                    double val = bb.getDouble(start);
                    bRet = val == 1.0D;
                    break;
                case 16:
                    int value = bb.getInt(start);
                    bRet = value == 1;
            }
        }

        return bRet;
    }

    /**
     * Each byte is masked with 255 before shifting so it is not sign-extended. Example: FF 00 00
     * 00 gives 255, not -1.
     */
    private static int readInt32LE(byte[] buffer, int pos) {
        return buffer[pos] & 255 | (buffer[pos + 1] & 255) << 8 | (buffer[pos + 2] & 255) << 16 | (buffer[pos + 3] & 255) << 24;
    }

    /**
     * The 64-bit version of readInt32LE: each byte is widened to long and masked before its shift,
     * so none of them sign-extends into the higher bytes.
     */
    private static long readInt64LE(byte[] buffer, int pos) {
        return (long)buffer[pos] & 255L | ((long)buffer[pos + 1] & 255L) << 8 | ((long)buffer[pos + 2] & 255L) << 16 | ((long)buffer[pos + 3] & 255L) << 24 | ((long)buffer[pos + 4] & 255L) << 32 | ((long)buffer[pos + 5] & 255L) << 40 | ((long)buffer[pos + 6] & 255L) << 48 | ((long)buffer[pos + 7] & 255L) << 56;
    }

    /**
     * Parses the header for the expected request id, resets rowsRead and sets batchCount from the
     * reply. Without the push-down flag it takes cursorId from the reply and adds to the session's
     * fetch count. With the flag, it clears it and inspects a single-document aggregate reply. It
     * throws on error documents and on empty results not explained by a HAVING or OFFSET clause.
     */
    protected int readReply(int queryId) {
        int flags = this.inputBuffer.readHeader(this.messageFlags, queryId);
        ReplyMessage replyMessage = new ReplyMessage(this.session, this.inputBuffer, this.errorFactory);

        this.rowsRead = 0;
        this.batchCount = replyMessage.readReply(flags);
        boolean needNewQuery = false;
        if (this.pushDownAggregate) {
            this.pushDownAggregate = false;
            String errorText;
            if (this.batchCount == 1) {
                int[] errfield = null;
                errorText = "";
                int errorCode = 0;
                BsonDocumentReader rowReader = new BsonDocumentReader();
                // bExpectCursor is true here, so this is false both for a non-cursor reply and for
                // a cursor whose first batch is empty. The code below then works out which case it
                // was.
                if (!this.readRowValidated(rowReader)) {
                    byte[] buffer = rowReader.getBuffer();
                    int[] okfield = rowReader.findField(okKey);
                    if (isTrueValue(buffer, okfield)) {
                        int[] cursorfield = rowReader.findField(cursorKey);
                        // The reader is re-pointed at the embedded cursor document so that id is
                        // looked up inside it.
                        rowReader.load(buffer, cursorfield);
                        int[] idfield = rowReader.findField(idKey);

                        int len;
                        if (idfield == null) {
                            errfield = rowReader.findField(MongoDBReader.ERRMSG_KEY, null);
                            errorText = "";
                            if (errfield != null) {
                                byte[] val = rowReader.getBuffer();
                                try {
                                    errorText = this.session.getTransliterator().decode(val, errfield[1], errfield[2]);
                                } catch (LoadException e) {
                                    errorText = e.getMessage();
                                    MongoDBError errFactory = this.session.getMongoDBError();
                                    if (errFactory.logHandler.isLoggable(Level.FINE)) {
                                        String msg = " - Error converting native data type \"" + BsonType.typeName(val[errfield[0]]) + "\" to specified type. ";
                                        msg = msg + errorText;
                                        errFactory.logHandler.log(Level.FINE, "BSONRequest.readResultReply", msg);
                                    }
                                }
                            }

                            LogBuilder logBuilder = this.session.getLogBuilder();
                            if (logBuilder.isLoggable(Level.FINE)) {
                                errorCode = 0;
                                int[] ecField = rowReader.findField(MongoDBReader.CODE_KEY, null);
                                byte[] val = rowReader.getBuffer();
                                if (ecField != null) {
                                    // The error code is only decoded when FINE logging is enabled,
                                    // since it is used only in the log text.
                                    errorCode = readInt32LESigned(val, ecField[1]);
                                }

                                logBuilder.log(Level.FINE, "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in a reply containing the following error: \"" + errorText + ", code:" + errorCode + "\". Re-executing the query using a different strategy...");
                            }

                            // Before failing, this lowers by one each session counter that matches
                            // the query's isDistinct, isOuter and isSorted flags.
                            if (null != this.query) {
                                if (this.query.isDistinct) {
                                    len = this.session.getWebServiceOrderByCount();
                                    this.session.setWebServiceOrderByCount(len - 1);
                                }

                                if (this.query.isOuter) {
                                    len = this.session.getWebServiceSkipCount();
                                    this.session.setWebServiceSkipCount(len - 1);
                                }

                                if (this.query.isSorted) {
                                    len = this.session.getWebServiceLimitCount();
                                    this.session.setWebServiceLimitCount(len - 1);
                                }
                            }

                            throw ExceptionFactory.error(9548, errorText);
                        } else {
                            needNewQuery = false;
                            // The first batch was empty. If the cursor is still open, one getMore
                            // is tried; an empty getMore or a closed cursor counts as no rows.
                            if (0L != this.cursorId) {
                                int tempBatchCount = this.getMoreResults();
                                if (0 == tempBatchCount) {
                                    needNewQuery = true;
                                }
                            } else {
                                needNewQuery = true;
                            }

                            if (needNewQuery) {
                                LogBuilder logBuilder = this.session.getLogBuilder();
                                // No rows is accepted as a valid empty result only when the query
                                // had a HAVING condition or a skip clause. batchCount is then
                                // forced to 0, and any other case throws.
                                if (this.hasHavingClause) {
                                    if (logBuilder.isLoggable(Level.FINE)) {
                                        logBuilder.log(Level.FINE, "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query DID include a HAVING clause, so an empty result set is valid.");
                                    }

                                    this.batchCount = 0;
                                } else if (this.query != null && ((MongoDBQueryPushDownInfo)this.query.getUserData()).getBSONSkipClause() != null) {
                                    if (logBuilder.isLoggable(Level.FINE)) {
                                        logBuilder.log(Level.FINE, "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query DID include an OFFSET clause, so an empty result set is valid.");
                                    }

                                    this.batchCount = 0;
                                } else {
                                    if (logBuilder.isLoggable(Level.FINE)) {
                                        logBuilder.log(Level.FINE, "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query did NOT include a HAVING or OFFSET clause, so an empty result set is valid.");
                                    }

                                    throw ExceptionFactory.error(9548);
                                }
                            }
                        }
                    } else {
                        if (null != (errfield = rowReader.findField(errmsgKey))) {
                            // A null-typed error field is ignored. Otherwise the error is thrown
                            // unless the server is older than version 20400 and the message equals
                            // "need to login".
                            if (10 != buffer[errfield[0]]) {
                                errorText = new String(buffer, errfield[1] + 4, errfield[2] - 5);
                                if (this.session.getServerInfo().getServerVersion() >= 20400L || !errorText.equals("need to login")) {
                                    throw ExceptionFactory.error(9548);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // On this path the cursor id comes from the reply header. On the push-down path it
            // comes from parseCursorReply instead.
            this.cursorId = replyMessage.getCursorId();
            this.session.webServiceFetchCount += (long)this.batchCount;
        }

        // Counted for every reply that gets this far, push-down replies included.
        ++this.session.webServiceCallCount2;
        return this.batchCount;
    }

    /**
     * Returns 0 without any I/O when no cursor is open. Otherwise it sends a getMore request,
     * either an OP_MSG command built from databaseName and collectionName or a legacy request
     * built from namespaceBytes, using the session fetch size. It returns the new reply's document
     * count, and readReply has already reset rowsRead to 0.
     */
    public int getMoreResults() {
        if (this.cursorId == 0L) {
            return 0;
        } else {
            long startTime = 0L;
            boolean completed = false;
            int batchSize = 0;
            // The id is saved for the log line because readReply may change cursorId before the
            // finally block runs.
            long tempCursorId = this.cursorId;
            if (this.session.logBuilder.isFinerLoggable()) {
                startTime = System.currentTimeMillis();
            }

            try {
                Object getMoreMessage;
                if (this.session.useOpMsg()) {
                    BsonDocument requestObject = new BsonDocument();
                    requestObject.addElement(new OpMsgLongElement("getMore", this.cursorId));
                    requestObject.addElement(new BsonStringElement("collection", this.collectionName));
                    requestObject.addElement(new BsonStringElement("$db", this.databaseName));
                    requestObject.addElement(new BsonInt32Element("batchSize", this.session.getNativeFetchSize()));
                    MsgMessage msg = new MsgMessage(this.session);
                    msg.setBody(requestObject);
                    getMoreMessage = msg;
                } else {
                    getMoreMessage = new LegacyGetMoreRequest(this.namespaceBytes, this.cursorId, this.session.getNativeFetchSize());
                }

                this.sendMessage((RequestMessage)getMoreMessage);
                batchSize = this.readReply(this.requestId - 1);
                // Set only after the reply is parsed, so the log entry records whether the round
                // trip finished.
                completed = true;
            } finally {
                if (startTime != 0L) {
                    LogBuilder logBuilder = this.session.logBuilder.startLogMessage(completed, startTime);
                    logBuilder.addLogPair("cursorID", tempCursorId).addLogPair("fetchSize", this.session.getNativeFetchSize()).addLogPair("count", batchSize).log(Level.FINER, "BSONRequest.getMoreResults");
                }

            }

            return batchSize;
        }
    }

    public void setSchema(String schemaName) {
    }

    public HashMap<String, ArrayList<String>> getTablesBySchema() {
        throw ExceptionFactory.newException(10211);
    }

    public String getCurrentSchema() {
        throw ExceptionFactory.newException(10212);
    }

    @Override
    public ArrayList<SchemaInfo> getSchemaListFromServer() throws SqlException {
        // Schema discovery is delegated to a new scanner on the same session.
        MongoDBScanner scanner = new MongoDBScanner(this.session);
        return scanner.detectSchemas();
    }

    @Override
    public SchemaToolMetaData getSchemaToolMetaData() {
        return null;
    }

    @Override
    public ArrayList<SchemaToolTable> detectTablesForSchema(Schema schema) {
        throw new RuntimeException("Moved to BSONAnalyze");
    }

    /**
     * The field-name keys used for byte-level lookups in reply documents; each matcher covers its
     * whole byte array. Those without initializers here are assigned in the static block at the
     * end of the class.
     */
    private static final byte[] cursorBytes = new byte[]{99, 117, 114, 115, 111, 114};
    private static final ByteKeyMatcher cursorKey = new ByteKeyMatcher(cursorBytes, 0, cursorBytes.length);
    /**
     * Built in the static block from cursorBytes; adjustReaderForCursor compares decoded field
     * names against it as a String.
     */
    private static String cursorFieldName;
    private static final byte[] idBytes;
    private static final byte[] firstBatchBytes;
    private static final byte[] nsBytes;
    private static final ByteKeyMatcher idKey;
    /**
     * firstBatchKey and nextBatchKey are public so other code can find the batch arrays in cursor
     * replies.
     */
    public static final ByteKeyMatcher firstBatchKey;
    private static final ByteKeyMatcher nsKey;
    private static final byte[] nextBatchBytes;
    public static final ByteKeyMatcher nextBatchKey;
    private static final byte[] versionBytes = new byte[]{118, 101, 114, 115, 105, 111, 110};
    private static final ByteKeyMatcher versionKey = new ByteKeyMatcher(versionBytes, 0, versionBytes.length);
    private static final byte[] javascriptEngineBytes = new byte[]{106, 97, 118, 97, 115, 99, 114, 105, 112, 116, 69, 110, 103, 105, 110, 101};
    private static final ByteKeyMatcher javascriptEngineKey = new ByteKeyMatcher(javascriptEngineBytes, 0, javascriptEngineBytes.length);

    /**
     * Clears state, sends a build-info request and reads the string fields under versionKey and
     * javascriptEngineKey from the first reply document.
     */
    public MongoDBServerInfo.BuildInfo getBuildInfo() {
        this.resetCursorState();
        AuthCommandBuilder commandBuilder = new AuthCommandBuilder(this.session);
        RequestMessage request = commandBuilder.buildBuildInfoRequest();
        this.sendMessage(request);
        this.readReply(this.requestId - 1);
        MongoDBServerInfo.BuildInfo info = new MongoDBServerInfo.BuildInfo();
        // With an empty reply, versionString and mongoMarker (the javascriptEngine field) are left null.
        if (0 < this.batchCount) {
            BsonDocumentReader rowReader = new BsonDocumentReader();
            this.readRow(rowReader);
            info.versionString = this.readStringField(versionKey, rowReader);
            info.mongoMarker = this.readStringField(javascriptEngineKey, rowReader);
        }

        return info;
    }

    /**
     * Accepts only a type 2 string value and decodes it without its 4-byte length prefix and
     * trailing NUL, so 4 and 5 are applied to the tuple. A missing field, another type or a decode
     * failure gives null.
     */
    private String readStringField(ByteKeyMatcher fieldKey, BsonDocumentReader reader) {
        byte[] buffer = reader.getBuffer();
        int[] errfield = reader.findField(fieldKey);
        String text = null;
        if (null != errfield && 2 == buffer[errfield[0]]) {
            try {
                text = this.connection.bufferPool.decode(buffer, errfield[1] + 4, errfield[2] - 5);
            } catch (LoadException e) {
            }
        }

        return text;
    }

    /**
     * Key bytes for the fields that populateServerInfo reads; their matchers are declared below
     * and built in the static block.
     */
    private static final byte[] setNameBytes = new byte[]{115, 101, 116, 78, 97, 109, 101};
    private static final byte[] isMasterBytes = new byte[]{105, 115, 109, 97, 115, 116, 101, 114};
    private static final byte[] msgBytes = new byte[]{109, 115, 103};
    private static final byte[] primaryBytes = new byte[]{112, 114, 105, 109, 97, 114, 121};
    private static final byte[] secondaryBytes = new byte[]{115, 101, 99, 111, 110, 100, 97, 114, 121};
    private static final byte[] hostsBytes = new byte[]{104, 111, 115, 116, 115};
    private static final byte[] passivesBytes = new byte[]{112, 97, 115, 115, 105, 118, 101, 115};
    private static final byte[] maxMessageSizeBytesBytes = new byte[]{109, 97, 120, 77, 101, 115, 115, 97, 103, 101, 83, 105, 122, 101, 66, 121, 116, 101, 115};
    private static final byte[] maxBsonObjectSizeBytes = new byte[]{109, 97, 120, 66, 115, 111, 110, 79, 98, 106, 101, 99, 116, 83, 105, 122, 101};
    private static final byte[] maxWireVersionBytes = new byte[]{109, 97, 120, 87, 105, 114, 101, 86, 101, 114, 115, 105, 111, 110};
    private static final byte[] saslSupportedMechsBytes = new byte[]{115, 97, 115, 108, 83, 117, 112, 112, 111, 114, 116, 101, 100, 77, 101, 99, 104, 115};
    private static final byte[] compressionBytes = new byte[]{99, 111, 109, 112, 114, 101, 115, 115, 105, 111, 110};
    private static final ByteKeyMatcher setNameKey;
    private static final ByteKeyMatcher isMasterKey;
    private static final ByteKeyMatcher msgKey;
    private static final ByteKeyMatcher primaryKey;
    private static final ByteKeyMatcher secondaryKey;
    private static final ByteKeyMatcher hostsKey;
    private static final ByteKeyMatcher passivesKey;
    private static final ByteKeyMatcher maxMessageSizeBytesKey;
    private static final ByteKeyMatcher maxBsonObjectSizeKey;
    private static final ByteKeyMatcher maxWireVersionKey;
    private static final ByteKeyMatcher saslSupportedMechsKey;
    private static final ByteKeyMatcher compressionKey;

    /**
     * Clears state, sends a server-info request and reads its first document field by field into
     * serverInfo. An error string there ends the call with commandNotOk. Fields that are missing
     * or have an unexpected type mostly leave serverInfo unchanged; a missing setName sets a null
     * replica-set name and a missing secondary field sets not-secondary.
     */
    public void populateServerInfo(MongoDBServerInfo serverInfo) {
        this.resetCursorState();
        AuthCommandBuilder commandBuilder = new AuthCommandBuilder(this.session);
        RequestMessage request = commandBuilder.buildServerInfoRequest();
        this.sendMessage(request);
        this.readReply(this.requestId - 1);
        if (0 < this.batchCount) {
            BsonDocumentReader rowReader = new BsonDocumentReader();
            this.readRow(rowReader);
            byte[] buffer = rowReader.getBuffer();
            int[] errField = rowReader.findFieldBytes(errmsgBytes);
            // Only decode failures are caught here; the commandNotOk built from the decoded
            // message is thrown out of the method.
            if (null != errField && 2 == getFieldType(buffer, errField)) {
                try {
                    String errMsg = this.connection.bufferPool.decode(buffer, errField[1] + 4, errField[2] - 5);
                    throw this.errorFactory.commandNotOk(errMsg);
                } catch (LoadException e) {
                }
            }

            int[] setNameField = null;
            if (null != (setNameField = rowReader.findField(setNameKey))) {
                if (2 == buffer[setNameField[0]]) {
                    try {
                        serverInfo.setReplicaSetName(this.connection.bufferPool.decode(buffer, setNameField[1] + 4, setNameField[2] - 5));
                    } catch (LoadException e) {
                    }
                }
            } else {
                serverInfo.setReplicaSetName((String)null);
            }

            int[] isMasterField = null;
            if (null != (isMasterField = rowReader.findField(isMasterKey))) {
                if (8 == buffer[isMasterField[0]]) {
                    // A boolean value is one byte, and only 1 counts as true.
                    if (1 == buffer[isMasterField[1]]) {
                        serverInfo.setIsPrimary(true);
                    } else {
                        serverInfo.setIsPrimary(false);
                    }
                }
            }

            int[] msgField = rowReader.findField(msgKey);
            if (null != msgField && 2 == buffer[msgField[0]]) {
                try {
                    String msg = this.connection.bufferPool.decode(buffer, msgField[1] + 4, msgField[2] - 5);
                    if (msg != null && msg.equalsIgnoreCase("isdbgrid")) {
                        serverInfo.setIsShardController(true);
                    }
                } catch (LoadException e) {
                }
            }

            int[] secondaryField = rowReader.findField(secondaryKey);
            if (null != secondaryField) {
                if (8 == buffer[secondaryField[0]]) {
                    if (1 == buffer[secondaryField[1]]) {
                        serverInfo.setIsSecondary(true);
                    } else {
                        serverInfo.setIsSecondary(false);
                    }
                }
            } else {
                serverInfo.setIsSecondary(false);
            }

            int[] primaryField = rowReader.findField(primaryKey);
            if (null != primaryField && 2 == buffer[primaryField[0]]) {
                try {
                    serverInfo.setPrimary(this.connection.bufferPool.decode(buffer, primaryField[1] + 4, primaryField[2] - 5));
                } catch (LoadException e) {
                }
            }

            int[] fieldTuple = rowReader.findField(hostsKey);
            BsonDocumentReader arrayReader;
            if (null != fieldTuple && 4 == buffer[fieldTuple[0]]) {
                arrayReader = new BsonDocumentReader();
                arrayReader.load(buffer, fieldTuple);

                while (arrayReader.hasNext()) {
                    // fieldTuple is reused as the element cursor once the array reader is loaded,
                    // so the original array tuple is overwritten during the loop.
                    arrayReader.readNextElement(fieldTuple);
                    if (2 == buffer[fieldTuple[0]]) {
                        try {
                            serverInfo.addNodeForReplicaSet(this.connection.bufferPool.decode(buffer, fieldTuple[1] + 4, fieldTuple[2] - 5));
                        } catch (LoadException e) {
                        }
                    }
                }
            }

            // Passive members are added to the same node list as the hosts array.
            fieldTuple = rowReader.findField(passivesKey);
            if (null != fieldTuple && 4 == buffer[fieldTuple[0]]) {
                arrayReader = new BsonDocumentReader();
                arrayReader.load(buffer, fieldTuple);

                while (arrayReader.hasNext()) {
                    arrayReader.readNextElement(fieldTuple);
                    if (2 == buffer[fieldTuple[0]]) {
                        try {
                            serverInfo.addNodeForReplicaSet(this.connection.bufferPool.decode(buffer, fieldTuple[1] + 4, fieldTuple[2] - 5));
                        } catch (LoadException e) {
                        }
                    }
                }
            }

            int[] maxMessageField = rowReader.findField(maxMessageSizeBytesKey);
            if (null != maxMessageField && 16 == buffer[maxMessageField[0]]) {
                serverInfo.setMaxMessageSizeBytes(BsonDocumentReader.readInt32(buffer, maxMessageField[1]));
            }

            int[] maxBsonField = rowReader.findField(maxBsonObjectSizeKey);
            if (null != maxBsonField && 16 == buffer[maxBsonField[0]]) {
                serverInfo.setMaxBSONObjSize(BsonDocumentReader.readInt32(buffer, maxBsonField[1]));
            }

            int[] compressionField = rowReader.findField(compressionKey);
            if (null != compressionField && 4 == getFieldType(buffer, compressionField)) {
                BsonDocumentReader reader = new BsonDocumentReader();
                reader.load(buffer, compressionField);

                while(reader.hasNext()) {
                    reader.readNextElement(compressionField);
                    if (2 == buffer[compressionField[0]]) {
                        try {
                            String compressorName = this.connection.bufferPool.decode(buffer, compressionField[1] + 4, compressionField[2] - 5);
                            // Stops at the first element that decodes, so the server's first
                            // decodable compressor name sets the session's compressor type.
                            this.session.setCompressorType(CompressedMessage.idFromName(compressorName));
                            break;
                        } catch (LoadException e) {
                            if (this.session.logBuilder.isSevereLoggable()) {
                                this.session.logBuilder.addException(e, true);
                            }
                        }
                    }
                }
            }

            // When checkedFlag is set and no compressor type was chosen, a note is added to the
            // session log.
            if (this.session.checkedFlag && this.session.getCompressorType() == 0) {
                this.session.logBuilder.addText("Compression was requested but not supported by the server");
            }

            int[] wireField = rowReader.findField(maxWireVersionKey);
            if (null != wireField && 16 == getFieldType(buffer, wireField)) {
                serverInfo.setMaxWireVersion(BsonDocumentReader.readInt32(buffer, wireField[1]));
            }

            int[] saslSupportField = rowReader.findField(saslSupportedMechsKey);
            if (null != saslSupportField) {
                if (this.session.logBuilder.isFinerLoggable()) {
                    this.session.logBuilder.addSection("saslSupportedMechs");
                }

                if (4 == getFieldType(buffer, saslSupportField)) {
                    BsonDocumentReader reader = new BsonDocumentReader();
                    reader.load(buffer, saslSupportField);

                    while(reader.hasNext()) {
                        reader.readNextElement(saslSupportField);
                        if (2 == buffer[saslSupportField[0]]) {
                            try {
                                String elem = this.connection.bufferPool.decode(buffer, saslSupportField[1] + 4, saslSupportField[2] - 5);
                                this.session.addSupportedSaslMechanism(elem);
                                if (this.session.logBuilder.isFinerLoggable()) {
                                    this.session.logBuilder.addLogPair("mechanism", elem);
                                }
                            } catch (LoadException e) {
                                if (this.session.logBuilder.isSevereLoggable()) {
                                    this.session.logBuilder.addException(e, true);
                                }
                            }
                        }
                    }
                }

                // The section is closed and logged whenever the field is present, even though it
                // is opened only at FINER level.
                this.session.logBuilder.endSection().log(Level.FINEST, "BSONRequest.getReplicaSetInfo");
            }

            int[] connectionIdField = rowReader.findField(connectionIdKey);
            if (null != connectionIdField && 16 == getFieldType(buffer, connectionIdField)) {
                serverInfo.setConnectionId(BsonDocumentReader.readInt32(buffer, connectionIdField[1]));
            }

            int[] maxWriteBatchSizeField = rowReader.findField(maxWriteBatchSizeKey);
            if (null != maxWriteBatchSizeField && 16 == getFieldType(buffer, maxWriteBatchSizeField)) {
                serverInfo.setMaxWriteBatchSize(BsonDocumentReader.readInt32(buffer, maxWriteBatchSizeField[1]));
            }
        }

    }

    /**
     * Masks the type byte to 0 through 255 so that bytes above 127 compare as positive. Example:
     * byte -1 gives 255.
     */
    protected static final int getFieldType(byte[] buffer, int[] tuple) {
        return buffer[tuple[0]] & 255;
    }

    protected static final byte[] okBytes = new byte[]{111, 107};
    private static final byte[] errBytes = new byte[]{101, 114, 114};
    protected static final byte[] codeBytes = new byte[]{99, 111, 100, 101};
    private static final byte[] connectionIdBytes = new byte[]{99, 111, 110, 110, 101, 99, 116, 105, 111, 110, 73, 100};
    private static final byte[] maxWriteBatchSizeBytes = new byte[]{109, 97, 120, 87, 114, 105, 116, 101, 66, 97, 116, 99, 104, 83, 105, 122, 101};
    private static final byte[] wtimeBytes = new byte[]{119, 116, 105, 109, 101};
    private static final byte[] nBytes = new byte[]{110};
    protected static final byte[] errmsgBytes = new byte[]{101, 114, 114, 109, 115, 103};
    private static final byte[] topologyVersionBytes = new byte[]{116, 111, 112, 111, 108, 111, 103, 121, 86, 101, 114, 115, 105, 111, 110};
    protected static final ByteKeyMatcher okKey = new ByteKeyMatcher(okBytes, 0, okBytes.length);
    private static final ByteKeyMatcher errKey = new ByteKeyMatcher(errBytes, 0, errBytes.length);
    protected static final ByteKeyMatcher codeKey = new ByteKeyMatcher(codeBytes, 0, codeBytes.length);
    private static final ByteKeyMatcher connectionIdKey = new ByteKeyMatcher(connectionIdBytes, 0, connectionIdBytes.length);
    private static final ByteKeyMatcher maxWriteBatchSizeKey = new ByteKeyMatcher(maxWriteBatchSizeBytes, 0, maxWriteBatchSizeBytes.length);
    private static final ByteKeyMatcher wtimeKey = new ByteKeyMatcher(wtimeBytes, 0, wtimeBytes.length);
    private static final ByteKeyMatcher nKey = new ByteKeyMatcher(nBytes, 0, nBytes.length);
    protected static final ByteKeyMatcher errmsgKey = new ByteKeyMatcher(errmsgBytes, 0, errmsgBytes.length);
    private static final ByteKeyMatcher topologyVersionKey = new ByteKeyMatcher(topologyVersionBytes, 0, topologyVersionBytes.length);

    /**
     * Clears state and sends a request for the result of the previous legacy write on the named
     * database. A single ok reply with a non-null err field raises bsonError with code, connection
     * id, wait time and count. Example message: "x- ConnectionId=7, WaitTime=0,
     * NumberDocumentsUpdated=0." A reply that is not ok raises its error text, and more than one
     * document throws.
     */
    private void readUpdateResult(String dataBaseName) {
        this.resetCursorState();
        AuthCommandBuilder commandBuilder = new AuthCommandBuilder(this.session);
        RequestMessage request = commandBuilder.buildUpdateRequest(dataBaseName);
        this.sendMessage(request);
        this.readReply(this.requestId - 1);
        if (0 < this.batchCount) {
            BsonDocumentReader rowReader = new BsonDocumentReader();
            this.readRow(rowReader);
            boolean hasError = false;
            String errmsg = "";
            int code = 0;
            int connectionId = 0;
            int wtime = 0;
            int numberUpdated = 0;
            if (this.batchCount == 1) {
                byte[] buffer = rowReader.getBuffer();
                int[] okField = rowReader.findField(okKey);
                if (isTrueValue(buffer, okField)) {
                    int[] errField = null;
                    // A null-typed err field means no error, so only a field of another type sets
                    // hasError.
                    if (null != (errField = rowReader.findField(errKey)) && 10 != buffer[errField[0]]) {
                        hasError = true;
                        errmsg = new String(buffer, errField[1] + 4, errField[2] - 5);
                    }

                    int[] codeField = null;
                    if (null != (codeField = rowReader.findField(codeKey))) {
                        // code, connectionId, wtime and n are each read as 32-bit integers without
                        // checking their type bytes.
                        code = BsonDocumentReader.readInt32(buffer, codeField[1]);
                    }

                    int[] connectionIdField = null;
                    if (null != (connectionIdField = rowReader.findField(connectionIdKey))) {
                        connectionId = BsonDocumentReader.readInt32(buffer, connectionIdField[1]);
                    }

                    int[] wtimeField = null;
                    if (null != (wtimeField = rowReader.findField(wtimeKey))) {
                        wtime = BsonDocumentReader.readInt32(buffer, wtimeField[1]);
                    }

                    int[] nField = null;
                    if (null != (nField = rowReader.findField(nKey))) {
                        numberUpdated = BsonDocumentReader.readInt32(buffer, nField[1]);
                    }
                } else {
                    int[] errField = null;
                    if (null != (errField = rowReader.findField(errmsgKey)) && 10 != buffer[errField[0]]) {
                        errmsg = new String(buffer, errField[1] + 4, errField[2] - 5);
                        boolean throwEx = true;
                        // On servers older than version 20400, a "need to login" reply is
                        // tolerated instead of thrown.
                        if (this.session.getServerInfo().getServerVersion() < 20400L && errmsg.equals("need to login")) {
                            throwEx = false;
                        }

                        if (throwEx) {
                            throw this.errorFactory.commandNotOk(errmsg);
                        }
                    }
                }
            }

            if (this.batchCount > 1) {
                throw ErrorFactory.error(9542);
            }

            if (hasError) {
                throw this.errorFactory.bsonError(errmsg + "- ConnectionId=" + connectionId + ", WaitTime=" + wtime + ", NumberDocumentsUpdated=" + numberUpdated + ".", code);
            }
        }

    }

    /**
     * Looks at the first field of the row document. A cursor field means ok must be true and
     * parseCursorReply must succeed. Any other field gives false when a cursor is expected. If ok
     * leads the document after the auth check, ok must be true, else errmsg is thrown or false
     * returned. Everything else, including an undecodable name, gives true.
     */
    public boolean adjustReaderForCursor(BsonDocumentReader rowReader, boolean bExpectCursor) {
        if (this.session.getLogBuilder().isFinestLoggable()) {
            this.session.getLogBuilder().addSection("BSONRequest.adjustReaderForCursor");
            this.session.getLogBuilder().addLogPair("expectCursor", bExpectCursor);
        }

        boolean bRet = true;
        // The topologyVersion skip and the ok check below apply only after calculateUsesAuth has
        // set the session's auth flag.
        boolean bAuthCheckComplete = this.session.getUsesAuth() != null;
        if (this.session.getLogBuilder().isFinestLoggable()) {
            this.session.getLogBuilder().addLogPair("authCheckCompleted", bAuthCheckComplete);
        }

        int[] elementLoc = new int[3];
        byte[] buffer = rowReader.getBuffer();
        // Takes the position of the element the reader is currently on, which is the document's
        // first field right after it is loaded.
        rowReader.readPositions(elementLoc);

        String effectiveFieldName = this.readFieldName(buffer, elementLoc);
        if (this.session.getLogBuilder().isFinestLoggable()) {
            this.session.getLogBuilder().addLogPair("fieldName", effectiveFieldName);
        }

        // Skip a leading topologyVersion field so the next field decides.
        if (effectiveFieldName != null && bAuthCheckComplete && effectiveFieldName.equals(topologyVersionKey.toString())) {
            rowReader.findField(topologyVersionKey);
            rowReader.readPositions(elementLoc);
            effectiveFieldName = this.readFieldName(buffer, elementLoc);
        }

        if (this.session.getLogBuilder().isFinestLoggable()) {
            this.session.getLogBuilder().addLogPair("fieldName", effectiveFieldName);
        }

        if (effectiveFieldName != null) {
            if (effectiveFieldName.equals(cursorFieldName)) {
                int[] okField = null;
                okField = rowReader.findField(okKey);
                boolean bValidCursor = okField != null;
                if (this.session.getLogBuilder().isFinestLoggable()) {
                    this.session.getLogBuilder().addLogPair("bValidCursor", bValidCursor);
                }

                if (bValidCursor) {
                    bValidCursor = this.isTrueValue(buffer, okField);
                }

                if (this.session.getLogBuilder().isFinestLoggable()) {
                    this.session.getLogBuilder().addLogPair("bValidCursor", bValidCursor);
                }

                if (bValidCursor) {
                    bValidCursor = this.parseCursorReply(rowReader);
                }

                if (this.session.getLogBuilder().isFinestLoggable()) {
                    this.session.getLogBuilder().addLogPair("bValidCursor", bValidCursor);
                }

                bRet = bValidCursor;
            } else {
                if (bExpectCursor) {
                    bRet = false;
                } else if (bAuthCheckComplete && effectiveFieldName.equals(okKey.toString())) {
                    // elementLoc is the ok element itself, so its own value decides the result.
                    bRet = this.isTrueValue(buffer, elementLoc);
                    if (this.session.getLogBuilder().isFinestLoggable()) {
                        this.session.getLogBuilder().addLogPair("bRet", bRet);
                    }

                    if (!bRet) {
                        int[] errField = null;
                        if (null != (errField = rowReader.findField(errmsgKey))) {
                            // A null-typed errmsg is not thrown; the method then falls through and
                            // returns false.
                            if (10 != buffer[errField[0]]) {
                                String errmsg = new String(buffer, errField[1] + 4, errField[2] - 5, StandardCharsets.UTF_8);
                                PhoenixException ex = this.errorFactory.commandNotOk(errmsg);
                                if (this.session.getLogBuilder().isFinestLoggable()) {
                                    this.session.getLogBuilder().addException(ex, true);
                                    this.session.getLogBuilder().endSection().log(Level.FINEST, "BSONRequest.adjustReaderForCursor");
                                }

                                throw ex;
                            }
                            if (this.session.getLogBuilder().isFinestLoggable()) {
                                this.session.getLogBuilder().addText("something unexpected occurred");
                            }
                        }

                        if (this.session.getLogBuilder().isFinestLoggable()) {
                            this.session.getLogBuilder().addText("something unexpected occurred - setting bRet to false");
                        }

                        bRet = false;
                    }
                }

                if (this.session.getLogBuilder().isFinestLoggable()) {
                    this.session.getLogBuilder().addText("original default");
                }
            }
        }

        if (this.session.getLogBuilder().isFinestLoggable()) {
            this.session.getLogBuilder().addLogPair("bRet", bRet);
            this.session.getLogBuilder().endSection().log(Level.FINEST, "BSONRequest.adjustReaderForCursor");
        }

        return bRet;
    }

    /**
     * A BSON element is a type byte, a NUL-terminated name and a value, so the name starts after
     * the type byte and ends one byte before the value. Example: type byte at 20 and value at 24
     * give a 2-byte name starting at 21. A decode failure is logged at FINEST and gives null.
     */
    private String readFieldName(byte[] buffer, int[] elementLoc) {
        String fieldName = null;

        try {
            Transliterator decoder = null;
            if (this.connection != null) {
                decoder = this.connection.bufferPool;
            }

            // Without a connection buffer pool, a plain UTF-8 decoder is used.
            if (decoder == null) {
                decoder = new Utf8StringDecoder();
            }

            fieldName = decoder.decode(buffer, elementLoc[0] + 1, elementLoc[1] - (elementLoc[0] + 2));
        } catch (LoadException e) {
            this.session.getLogBuilder().addException(e, true).log(Level.FINEST, "BSONRequest.getFieldName");
        }

        return fieldName;
    }

    @Override
    public ArrayList<SchemaToolColumn> getColumnListForTable(SchemaToolTable table) {
        throw new RuntimeException("Moved into BSONAnalyze");
    }

    @Override
    public void schemaToolWriteNativeFile(AbstractNativeMetaData abstractNativeMetaData, String nativeFileLoc, ArrayList<Schema> cropSchemas) throws PhoenixException {
    }

    @Override
    public ArrayList<Schema> getConfigRules() {
        return null;
    }

    @Override
    public SchemaToolColumn createSchemaToolColumn(String aPhoenixDataType, String aNativeDataType) {
        // Column creation is delegated to the session.
        return this.session.createSchemaToolColumn(aPhoenixDataType, aNativeDataType);
    }

    public MongoDBStats getStats() {
        return this.stats;
    }

    @Override
    public boolean isAuthenticationNeeded(boolean onStartup) {
        return false;
    }

    /**
     * The top byte is not masked, so the sign comes from it. Example: FE FF FF FF gives -2.
     */
    private static final int readInt32LESigned(byte[] buffer, int aOffset) {
        return buffer[aOffset + 3] << 24 | (buffer[aOffset + 2] & 255) << 16 | (buffer[aOffset + 1] & 255) << 8 | buffer[aOffset] & 255;
    }

    /**
     * Acts only when the current reply still has an unread document. That document is read raw
     * and, if ok is true and it has a cursor field, the cursor id is taken from it. While that id
     * is nonzero, rows are read and thrown away until the reply is used up and cursorId is 0.
     */
    public void drainCursor() {
        if (this.rowsRead < this.batchCount) {
            BsonDocumentReader rowReader = new BsonDocumentReader();
            this.readRowUnchecked(rowReader);
            byte[] buffer = rowReader.getBuffer();
            int[] okField = rowReader.findField(okKey);
            if (isTrueValue(buffer, okField)) {
                int[] cursorField = rowReader.findField(cursorKey);
                if (null == cursorField) {
                    return;
                }

                rowReader.load(buffer, cursorField);
                int[] idField = rowReader.findField(idKey);
                if (null != idField) {
                    this.cursorId = BsonDocumentReader.readInt64(buffer, idField[1]);
                }

                if (0L != this.cursorId) {
                    rowReader = new BsonDocumentReader();

                    do {
                        // Row reads skip the cursor adjustment, so each call just moves through
                        // the reply body, a batch array or a getMore.
                        this.readRowChecked(rowReader, false, false);
                    } while(this.rowsRead < this.batchCount || this.cursorId != 0L);
                }
            }
        }

    }

    /**
     * Overrides the count that hasMoreRows, the readRow methods and drainCursor compare rowsRead
     * against.
     */
    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    static {
        // Static initializers run in textual order, so every byte array with an initializer above
        // is filled before its matcher is built here. cursorFieldName is decoded with the platform
        // default charset.
        cursorFieldName = new String(cursorBytes);
        idBytes = new byte[]{105, 100};
        firstBatchBytes = new byte[]{102, 105, 114, 115, 116, 66, 97, 116, 99, 104};
        nsBytes = new byte[]{110, 115};
        idKey = new ByteKeyMatcher(idBytes, 0, idBytes.length);
        firstBatchKey = new ByteKeyMatcher(firstBatchBytes, 0, firstBatchBytes.length);
        nsKey = new ByteKeyMatcher(nsBytes, 0, nsBytes.length);
        nextBatchBytes = new byte[]{110, 101, 120, 116, 66, 97, 116, 99, 104};
        nextBatchKey = new ByteKeyMatcher(nextBatchBytes, 0, nextBatchBytes.length);
        setNameKey = new ByteKeyMatcher(setNameBytes, 0, setNameBytes.length);
        isMasterKey = new ByteKeyMatcher(isMasterBytes, 0, isMasterBytes.length);
        msgKey = new ByteKeyMatcher(msgBytes, 0, msgBytes.length);
        primaryKey = new ByteKeyMatcher(primaryBytes, 0, primaryBytes.length);
        secondaryKey = new ByteKeyMatcher(secondaryBytes, 0, secondaryBytes.length);
        hostsKey = new ByteKeyMatcher(hostsBytes, 0, hostsBytes.length);
        passivesKey = new ByteKeyMatcher(passivesBytes, 0, passivesBytes.length);
        maxMessageSizeBytesKey = new ByteKeyMatcher(maxMessageSizeBytesBytes, 0, maxMessageSizeBytesBytes.length);
        maxBsonObjectSizeKey = new ByteKeyMatcher(maxBsonObjectSizeBytes, 0, maxBsonObjectSizeBytes.length);
        maxWireVersionKey = new ByteKeyMatcher(maxWireVersionBytes, 0, maxWireVersionBytes.length);
        saslSupportedMechsKey = new ByteKeyMatcher(saslSupportedMechsBytes, 0, saslSupportedMechsBytes.length);
        compressionKey = new ByteKeyMatcher(compressionBytes, 0, compressionBytes.length);
    }

}
