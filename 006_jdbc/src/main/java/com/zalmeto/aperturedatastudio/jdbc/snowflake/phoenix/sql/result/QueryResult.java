/* Copyright (c) 2001-2011, The HSQL Development Group
 * All rights reserved.
 *
 * Redistribution and use in source and binary forms, with or without
 * modification, are permitted provided that the following conditions are met:
 *
 * Redistributions of source code must retain the above copyright notice, this
 * list of conditions and the following disclaimer.
 *
 * Redistributions in binary form must reproduce the above copyright notice,
 * this list of conditions and the following disclaimer in the documentation
 * and/or other materials provided with the distribution.
 *
 * Neither the name of the HSQL Development Group nor the names of its
 * contributors may be used to endorse or promote products derived from this
 * software without specific prior written permission.
 *
 * THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS "AS IS"
 * AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE
 * IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE
 * ARE DISCLAIMED. IN NO EVENT SHALL HSQL DEVELOPMENT GROUP, HSQLDB.ORG,
 * OR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL,
 * EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO,
 * PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES;
 * LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND
 * ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT
 * (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS
 * SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.
 */


package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CalendarRowReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CalendarRowWriter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.DriverSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.AsyncContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.CachedStatement;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ResultColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.SocketOutput;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ArrayRowCollector;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.LogMessageBuilder;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * The unit of communication between the driver and an engine session (HSQLDB's Result): every
 * request (prepare, execute, fetch, session settings, transaction control) and every response
 * (update counts, rows with their metadata, errors and warnings). mode says which one it is, with
 * HSQLDB's ResultConstants values: 1 update count, 2 error, 3 data, 4 prepare acknowledgement,
 * 6/7 set/get session attributes, 8/9 batches of SQL texts/parameter rows, 11 connect
 * acknowledgement, 13 fetch, 16 batch counts, 18 large object, 19 warning, 20 generated rows,
 * 22 bulk start, 24 bulk rows, 25 bulk errors, 31 connect, 32 disconnect, 33 end transaction,
 * 34 execute direct, 35 execute prepared, 36 free statement, 37 prepare, 38 set connection
 * attribute, 40 close result, 41 update result, 43 call response. Further results hang off a
 * result as a chain. Requests and responses travel between processes in the layout of write.
 */
public class QueryResult {

    static final int NONE = 0;
    static final int UPDATECOUNT = 1;
    static final int ERROR = 2;
    static final int DATA = 3;
    static final int PREPARE_ACK = 4;
    static final int BATCHEXECDIRECT = 8;
    static final int BATCHEXECUTE = 9;
    static final int CONNECTACKNOWLEDGE = 11;
    static final int REQUESTDATA = 13;
    static final int BATCHEXECRESPONSE = 16;
    static final int WARNING = 19;
    static final int GENERATED = 20;
    static final int BULK_ROWS = 24;
    static final int BULK_ERRORS = 25;
    static final int CONNECT = 31;
    static final int ENDTRAN = 33;
    static final int EXECDIRECT = 34;
    static final int EXECUTE = 35;
    static final int FREESTMT = 36;
    static final int PREPARE = 37;

    private static final String[] MODE_NAMES = new String[44];

    static {
        String[] names = {"NONE", "UPDATECOUNT", "ERROR", "DATA", "PREPARE_ACK", "", "SETSESSIONATTR",
            "GETSESSIONATTR", "BATCHEXECDIRECT", "BATCHEXECUTE", "RESETSESSION", "CONNECTACKNOWLEDGE",
            "PREPARECOMMIT", "REQUESTDATA", "DATAROWS", "DATAHEAD", "BATCHEXECRESPONSE", "PARAM_METADATA",
            "LARGE_OBJECT_OP", "WARNING", "GENERATED", "EXECUTE_INVALID", "BULK_START", "", "BULK_ROWS",
            "BULK_ERRORS", "", "", "", "", "", "CONNECT", "DISCONNECT", "ENDTRAN", "EXECDIRECT", "EXECUTE",
            "FREESTMT", "PREPARE", "SETCONNECTATTR", "STARTTRAN", "CLOSE_RESULT", "UPDATE_RESULT", "VALUE",
            "CALL_RESPONSE"};
        System.arraycopy(names, 0, MODE_NAMES, 0, names.length);
    }

    /** What a prepared statement returns (HSQLDB's StatementTypes.RETURN_*). */
    static final int RETURN_COUNT = 1;
    static final int RETURN_RESULT = 2;

    /** The count of session attributes a get/set session attributes result carries. */
    static final int ATTRIBUTE_COUNT = 4;

    public static final QueryResult DEFAULT = new QueryResult(NONE);
    public static final QueryResult NO_RESULT = new QueryResult(UPDATECOUNT, 0);
    public static final QueryResult UPDATE_ONE = new QueryResult(UPDATECOUNT, 1);
    public static final QueryResult ONE_UPDATE = UPDATE_ONE;
    public static final QueryResult EMPTY = newDataResult(new ArrayRowCollector(1));

    public int mode;

    private int databaseId;
    private long sessionId;
    /** The result id: of an open result, or of the result a fetch or close request names. */
    private long id;
    /** The prepared statement id. */
    private long statementId;
    /** SQL text, database name of a connect request, or error message. */
    private String mainString;
    /** Connection properties of a connect request, SQL state of an error. */
    private String subString;
    /** User of a connect request. */
    private String zoneString;
    private int errorCode;
    private Throwable exception;
    private int statementReturnType;
    /** Update count of a response; max rows of an execute request; offset of a fetch request. */
    public int rowCount;
    private int fetchSize;
    private int callLimit;
    private int generateKeys;
    private ResultCallback generatedMetaData;
    private QueryResult chainedResult;
    private Object[] attributes;
    private DriverSession driverSession;
    private long sequence;

    public ResultCallback metaData;
    public ResultCallback parameterMetaData;
    public ParameterBatch navigator;
    /** Parameter values of an execute request, out values of a call response. */
    public Object params;
    public CachedStatement statement;
    public SqlException[] warnings;
    /** Result set properties: scrollability and holdability. */
    public int queryFlags;
    public int queryTimeout;
    /** The action of an end transaction or update result request. */
    public int transactionAction;
    /** 1 when a connect request asks for a read-only session. */
    public int readOnlyFlag;
    /** 1 when a connect acknowledgement reports a read-only session. */
    public int readOnlyMode;
    /** 1 when the rows of a query are to be loaded on a separate thread. */
    public int cursorMode;
    /** 0 when a fetch wants the rows only, 1 when it wants the whole result. */
    public int navigationMode;
    /** The first row a bulk error request reports from. */
    public int startRow;
    /** 1 for a block of rows of a result loaded on a separate thread, 0 for its last block. */
    public int resultKind;
    /** The loader that runs this request on a separate thread, if any. */
    public AsyncContext asyncContext;
    /** The metadata of the rows of a block loaded on a separate thread. */
    public ResultCallback callback;
    public final CallbackHolder callbackHolder = new CallbackHolder();

    /** The metadata a fetch request expects its rows to have. */
    public static final class CallbackHolder {
        private ResultCallback callback;

        public void setCallback(ResultCallback callback) {
            this.callback = callback;
        }

        public ResultCallback getCallback() {
            return callback;
        }
    }

    public QueryResult(int mode) {
        this.mode = mode;
    }

    public QueryResult(int mode, int count) {
        this.mode = mode;
        this.rowCount = count;
    }

    // ---------------------------------------------------------------- factories

    /** A data result over the given rows. */
    public static QueryResult newDataResult(ParameterBatch rows) {
        QueryResult result = new QueryResult(DATA);
        result.navigator = rows;
        return result;
    }

    public static QueryResult fromNavigator(ParameterBatch rows) {
        return newDataResult(rows);
    }

    public static QueryResult fromBatch(ParameterBatch rows) {
        return newDataResult(rows);
    }

    /** A data result of one VARCHAR column with the given label, rows to be added. */
    public static QueryResult create(String columnLabel) {
        QueryResult result = newDataResult(new ArrayRowCollector());
        result.metaData = ResultCallback.forColumns(1);
        result.metaData.columnLabels[0] = columnLabel;
        result.metaData.columnTypes[0] = ColumnType.STRING;
        result.metaData.columns[0] = new ResultColumn(null, null, null, columnLabel);
        return result;
    }

    /** The result of a get session attributes request: one row of the attribute values. */
    public static QueryResult empty() {
        QueryResult result = newDataResult(new ArrayRowCollector(1));
        result.navigator.add(result.getOutput());
        return result;
    }

    /** The rows a statement generates, such as generated keys, with their metadata. */
    public static QueryResult ofRows(ResultCallback meta) {
        QueryResult result = new QueryResult(GENERATED);
        result.metaData = meta;
        result.navigator = new ArrayRowCollector();
        return result;
    }

    /** The response to a prepare request: the statement with its result and parameter metadata. */
    public static QueryResult ofPrepared(CachedStatement statement) {
        QueryResult result = new QueryResult(PREPARE_ACK);
        result.statement = statement;
        result.statementId = statement.getId();
        ResultCallback columns = statement.describeResult();
        result.statementReturnType = columns != null && columns.getColumnCount() > 0 ? RETURN_RESULT : RETURN_COUNT;
        result.metaData = columns;
        result.parameterMetaData = statement.getParameterMeta();
        return result;
    }

    /** A response that names the statement it came from, such as that of a bulk start. */
    public static QueryResult ofStatement(CachedStatement statement, QueryResult response) {
        response.statement = statement;
        response.statementId = statement.getId();
        return response;
    }

    /**
     * The response to a batch: one row per update count, then the generated rows and the error
     * that stopped the batch, if any, as chained results.
     */
    public static QueryResult ofCounts(int[] counts, QueryResult generated, QueryResult error) {
        QueryResult result = new QueryResult(BATCHEXECRESPONSE);
        result.addChainedResult(generated);
        result.addChainedResult(error);
        result.metaData = ResultCallback.forColumns(1);
        result.metaData.columnTypes[0] = ColumnType.INTEGER;
        result.navigator = new ArrayRowCollector(counts.length);
        for (int count : counts) {
            result.navigator.add(new Object[] {Integer.valueOf(count)});
        }
        return result;
    }

    public static QueryResult of(int[] counts, QueryResult generated, QueryResult error) {
        return ofCounts(counts, generated, error);
    }

    public static QueryResult newBatchResult(int[] counts, QueryResult generated, QueryResult error) {
        return ofCounts(counts, generated, error);
    }

    /** The response to a connect request. */
    public static QueryResult ofConnect(long sessionId, int databaseId, String rowIdColumnName,
            String databaseVersion, String driverVersion, boolean readOnly) {
        QueryResult result = new QueryResult(CONNECTACKNOWLEDGE);
        result.sessionId = sessionId;
        result.databaseId = databaseId;
        result.mainString = rowIdColumnName;
        result.subString = databaseVersion;
        result.zoneString = driverVersion;
        result.readOnlyMode = readOnly ? 1 : 0;
        return result;
    }

    /** An error result made from a Throwable. */
    public static QueryResult failedWith(Throwable t, String statementText) {
        QueryResult result = new QueryResult(ERROR);
        if (t instanceof PhoenixException) {
            PhoenixException e = (PhoenixException) t;
            result.exception = e;
            result.mainString = e.getMessage();
            result.subString = e.getState();
            result.errorCode = e.getCode();
        } else if (t instanceof SQLException) {
            SQLException e = (SQLException) t;
            result.exception = e;
            result.mainString = e.getMessage();
            result.subString = e.getSQLState();
            result.errorCode = e.getErrorCode();
        } else {
            SqlException e = t instanceof OutOfMemoryError ? SqlErrors.createFromCause(460, t)
                : SqlErrors.createWithMessage(String.valueOf(t), 458, t);
            result.exception = e;
            result.mainString = e.getMessage();
            result.subString = e.getSQLState();
            result.errorCode = e.getErrorCode();
        }
        if (statementText != null) {
            result.mainString = result.mainString + " in statement [" + statementText + "]";
        }
        return result;
    }

    public static QueryResult failed(Throwable t) {
        return failedWith(t, null);
    }

    public static QueryResult fromThrowable(Throwable t) {
        return failedWith(t, null);
    }

    public static QueryResult fromError(Throwable t) {
        return failedWith(t, null);
    }

    public static QueryResult newErrorResult(Throwable t) {
        return failedWith(t, null);
    }

    /** A connect request. */
    public static QueryResult newConnectRequest(String user, String properties, String database,
            int readOnly, int callLimit, int fetchSize, int cursorMode) {
        QueryResult result = new QueryResult(CONNECT);
        result.zoneString = user;
        result.subString = properties;
        result.mainString = database;
        result.readOnlyFlag = readOnly;
        result.callLimit = callLimit;
        result.fetchSize = fetchSize;
        result.queryFlags = cursorMode;
        return result;
    }

    /** The request object a client session reuses, setting its mode and fields for each call. */
    public static QueryResult newRequest() {
        return new QueryResult(NONE);
    }

    public static QueryResult newQueryRequest() {
        return new QueryResult(PREPARE);
    }

    public static QueryResult newStatementRequest() {
        return new QueryResult(EXECDIRECT);
    }

    /** A request to execute a prepared statement with parameters of the given types. */
    public static QueryResult newPreparedRequest(ColumnType[] types, long statementId) {
        QueryResult result = new QueryResult(EXECUTE);
        result.metaData = ResultCallback.forParameters(types.length);
        System.arraycopy(types, 0, result.metaData.columnTypes, 0, types.length);
        result.statementId = statementId;
        result.params = new Object[types.length];
        return result;
    }

    /** A request to free a prepared statement. */
    public static QueryResult forResultId(long statementId) {
        QueryResult result = new QueryResult(FREESTMT);
        result.statementId = statementId;
        return result;
    }

    /** A batch of rows for the bulk job of the given statement. */
    public static QueryResult newBatch(ColumnType[] types, long statementId) {
        QueryResult result = new QueryResult(BULK_ROWS);
        result.metaData = ResultCallback.forColumns(types.length);
        System.arraycopy(types, 0, result.metaData.columnTypes, 0, types.length);
        result.statementId = statementId;
        result.navigator = new ArrayRowCollector();
        return result;
    }

    /** Ends the bulk job of the given statement and asks for its errors from startRow on. */
    public static QueryResult newEndRequest(long statementId, int startRow) {
        QueryResult result = new QueryResult(BULK_ERRORS);
        result.statementId = statementId;
        result.startRow = startRow;
        return result;
    }

    public static QueryResult newCloseRequest(long statementId) {
        return forResultId(statementId);
    }

    public static String commandName(byte mode) {
        int m = mode & 0xff;
        String name = m < MODE_NAMES.length ? MODE_NAMES[m] : null;
        return name == null || name.isEmpty() ? "MODE_" + m : name;
    }

    // ---------------------------------------------------------------- request properties

    /** The properties of a prepare or direct execute request. */
    public void configure(String sql, int maxRows, int fetchSize, int statementReturnType, int timeout,
            int resultSetProperties, int keyMode, int[] generatedIndexes, String[] generatedNames) {
        mainString = sql;
        rowCount = maxRows;
        this.fetchSize = fetchSize;
        this.statementReturnType = statementReturnType;
        queryTimeout = timeout;
        queryFlags = resultSetProperties;
        generateKeys = keyMode;
        generatedMetaData = generatedColumns(generatedIndexes, generatedNames);
    }

    /** The properties of a prepared execute request. */
    public void configure(Object[] parameterValues, int maxRows, int fetchSize, int resultSetProperties,
            int timeout) {
        mode = EXECUTE;
        params = parameterValues;
        rowCount = maxRows;
        this.fetchSize = fetchSize;
        queryFlags = resultSetProperties;
        queryTimeout = timeout;
    }

    private static ResultCallback generatedColumns(int[] indexes, String[] names) {
        if (indexes != null) {
            ResultCallback meta = ResultCallback.forColumns(indexes.length);
            for (int i = 0; i < indexes.length; i++) {
                meta.columns[i] = new ResultColumn(null, null, null, String.valueOf(indexes[i]));
            }
            return meta;
        }
        if (names != null) {
            ResultCallback meta = ResultCallback.forColumns(names.length);
            for (int i = 0; i < names.length; i++) {
                meta.columnLabels[i] = names[i];
                meta.columns[i] = new ResultColumn(null, null, null, names[i]);
            }
            return meta;
        }
        return null;
    }

    /** Turns a prepared execute request into a batch of parameter rows. */
    public void startBatch() {
        mode = BATCHEXECUTE;
        if (navigator == null) {
            navigator = new ArrayRowCollector();
        } else {
            navigator.clear();
        }
        params = null;
    }

    /** Adds a row to the rows of this result. */
    public void addRow(Object[] row) {
        if (navigator == null) {
            navigator = new ArrayRowCollector();
        }
        navigator.add(row);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSqlString(String sql) {
        mainString = sql;
    }

    public void setCommand(String command) {
        mainString = command;
    }

    public void setStatementId(long id) {
        this.id = id;
    }

    public void setMaxRows(int maxRows) {
        rowCount = maxRows;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void setStatement(CachedStatement statement) {
        this.statement = statement;
    }

    public void setParsedStatement(CachedStatement statement) {
        this.statement = statement;
    }

    public void setNavigator(ParameterBatch navigator) {
        this.navigator = navigator;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getSequence() {
        return sequence;
    }

    /** Sets the id under which the session keeps this result open for fetches. */
    public void setResultId(long id) {
        this.id = id;
    }

    /** Attaches the client session the result arrived through, to it and its chained results. */
    public void setDriverSession(DriverSession session) {
        driverSession = session;
        if (chainedResult != null) {
            chainedResult.setDriverSession(session);
        }
    }

    /** Records the warnings and chains one warning result per warning. */
    public void setWarnings(SqlException[] warnings) {
        this.warnings = warnings;
        if (warnings == null) {
            return;
        }
        for (SqlException w : warnings) {
            QueryResult warning = new QueryResult(WARNING);
            warning.exception = w;
            warning.mainString = w.getMessage();
            warning.subString = w.getSQLState();
            warning.errorCode = w.getErrorCode();
            addChainedResult(warning);
        }
    }

    // ---------------------------------------------------------------- accessors

    public int getType() {
        return mode;
    }

    public boolean isError() {
        return mode == ERROR;
    }

    public boolean isFailed() {
        return mode == ERROR;
    }

    public boolean isUpdate() {
        return mode == UPDATECOUNT;
    }

    public boolean isDataResult() {
        return mode == DATA;
    }

    public boolean isBatchStatus() {
        return mode == DATA;
    }

    public boolean hasResultSet() {
        return mode == DATA;
    }

    public String getSqlText() {
        return mainString;
    }

    public String getErrorText() {
        return mainString;
    }

    public String getSqlState() {
        return subString;
    }

    public String getConnectionString() {
        return subString;
    }

    public String getRowIdColumnName() {
        return mainString;
    }

    public String getDatabaseVersion() {
        return subString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Throwable getException() {
        return exception;
    }

    public int getUpdateCount() {
        return rowCount;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public int getFetchSizeArg() {
        return fetchSize;
    }

    public int getRowLimit() {
        return fetchSize;
    }

    public int getCallLimit() {
        return callLimit;
    }

    public int getStmtCallLimit() {
        return callLimit;
    }

    public long getRefId() {
        return id;
    }

    public long getCursorId() {
        return statementId;
    }

    /** The statement id a prepare acknowledgement returns. */
    public long getResultId() {
        return statementId;
    }

    /** The statement id of a bulk job. */
    public long getResultHandle() {
        return statementId;
    }

    public long getSessionId() {
        return sessionId;
    }

    /** The id of the database the session of a connect acknowledgement belongs to. */
    public int getDatabaseName() {
        return databaseId;
    }

    public int getConnection() {
        return databaseId;
    }

    public int getFlags() {
        return statementReturnType;
    }

    /** The attribute a get session attributes request asks for. */
    public int getOutputArray() {
        return statementReturnType;
    }

    public int getOpCode() {
        return transactionAction;
    }

    public int getRowsArg() {
        return generateKeys;
    }

    public ResultCallback getTimeoutArg() {
        return generatedMetaData;
    }

    public CachedStatement getNode() {
        return statement;
    }

    public CachedStatement getErrorDetail() {
        return statement;
    }

    /** The session attribute values of a get or set session attributes result. */
    public Object[] getOutput() {
        if (attributes == null) {
            attributes = new Object[ATTRIBUTE_COUNT];
        }
        return attributes;
    }

    public Object[] getInput() {
        return getOutput();
    }

    public Object[] getValueArray() {
        return getOutput();
    }

    public Object[] getOutputParams() {
        return (Object[]) params;
    }

    public ParameterBatch getNavigator() {
        return navigator;
    }

    public ParameterBatch getRows() {
        return navigator;
    }

    public ParameterBatch getBatch() {
        return navigator;
    }

    public ParameterBatch getBatchRows() {
        return navigator;
    }

    public ParameterBatch getParameterBatch() {
        return navigator;
    }

    public QueryResult getNext() {
        return chainedResult;
    }

    public QueryResult getRowsBatch() {
        return chainedResult;
    }

    /** Detaches the next chained result and returns it. */
    public QueryResult advance() {
        QueryResult next = chainedResult;
        if (next != null) {
            chainedResult = null;
        }
        return next;
    }

    /** Adds a result at the end of the chain. */
    public void append(QueryResult result) {
        addChainedResult(result);
    }

    public void chain(QueryResult result) {
        addChainedResult(result);
    }

    private void addChainedResult(QueryResult result) {
        if (result == null) {
            return;
        }
        QueryResult last = this;
        while (last.chainedResult != null) {
            last = last.chainedResult;
        }
        last.chainedResult = result;
    }

    // ---------------------------------------------------------------- logging

    public void logTo(LogMessageBuilder log, boolean request) {
        appendLog(log, request);
    }

    public void appendLog(LogMessageBuilder log, boolean request) {
        log.addLogPair(request ? "request" : "result", commandName((byte) mode));
        if (mode == ERROR) {
            log.addLogPair("errorCode", errorCode).addLogPair("sqlState", subString).addLogPair("message", mainString);
            return;
        }
        if (mainString != null && mode != CONNECT) {
            log.addLogPair("text", mainString);
        }
        if (statementId != 0) {
            log.addLogPair("statementId", statementId);
        }
        if (id != 0) {
            log.addLogPair("resultId", id);
        }
        if (mode == UPDATECOUNT) {
            log.addLogPair("updateCount", rowCount);
        }
        if (navigator != null) {
            log.addLogPair("rows", navigator.getSize());
        }
        if (sequence != 0) {
            log.addLogPair("sequence", sequence);
        }
    }

    // ---------------------------------------------------------------- wire layout

    /**
     * Writes this result: the mode byte, the length of the whole message as an int, then the
     * fields, the metadata, the rows, the warnings and the chained results.
     */
    public void write(CalendarRowWriter out, boolean jniMode) throws IOException {
        CalendarRowWriter body = new CalendarRowWriter(256, out.calendar);
        writeBody(body);
        out.writeByte(mode);
        out.writeInt(body.size() + 5);
        byte[] bytes = body.getBuffer();
        for (int i = 0, n = body.size(); i < n; i++) {
            out.writeByte(bytes[i]);
        }
    }

    public void writeTo(CalendarRowWriter out, boolean jniMode) throws IOException {
        write(out, jniMode);
    }

    /** Writes this result to a socket, through a fresh writer on the given writer's calendar. */
    public void write(Session session, SocketOutput output, CalendarRowWriter writer) throws IOException {
        CalendarRowWriter out = new CalendarRowWriter(4096, writer.calendar);
        write(out, false);
        output.write(out.getBuffer(), 0, out.size());
        output.flush();
    }

    /** Reads a result sent as write lays it out, from a stream. */
    public static QueryResult read(QueryResult command, DataInputStream in, CalendarRowReader reader)
            throws IOException {
        int mode = in.readUnsignedByte();
        int length = in.readInt();
        byte[] body = new byte[length - 5];
        in.readFully(body);
        QueryResult result = readBody(mode, new CalendarRowReader(body, 0, body.length, reader.calendar));
        return result.withExpectedMetadata(command);
    }

    /** Reads a response whose mode byte was read already; the reader stands at the length. */
    public static QueryResult readResponse(Session session, QueryResult command, byte mode, DataInputStream in,
            CalendarRowReader reader, boolean jniMode) throws IOException {
        reader.readInt();
        return readBody(mode & 0xff, reader).withExpectedMetadata(command);
    }

    /** Reads a request whose mode byte was read already; the reader stands at the length. */
    public static QueryResult readRequest(Session session, QueryResult command, int mode, DataInputStream in,
            CalendarRowReader reader, boolean jniMode) throws IOException {
        reader.readInt();
        return readBody(mode, reader);
    }

    /** Rows fetched without metadata of their own take the metadata the fetch request expected. */
    private QueryResult withExpectedMetadata(QueryResult command) {
        if (metaData == null && command != null && command.callbackHolder.getCallback() != null) {
            metaData = command.callbackHolder.getCallback();
        }
        return this;
    }

    private void writeBody(CalendarRowWriter out) throws IOException {
        if (this instanceof LobRequest) {
            LobRequest lob = (LobRequest) this;
            out.writeInt(lob.getKind());
            writeLong(out, lob.getId());
            writeLong(out, lob.getOffset());
            writeLong(out, lob.getLength());
            writeValue(out, lob.getByteArray());
            writeNullableString(out, lob.getReader() == null ? null : new String(lob.getReader()));
        }
        out.writeInt(databaseId);
        writeLong(out, sessionId);
        writeLong(out, id);
        writeLong(out, statementId);
        writeLong(out, sequence);
        int[] ints = {rowCount, fetchSize, callLimit, errorCode, statementReturnType, queryFlags, queryTimeout,
            generateKeys, transactionAction, readOnlyFlag, readOnlyMode, cursorMode, navigationMode, startRow,
            resultKind};
        for (int v : ints) {
            out.writeInt(v);
        }
        writeNullableString(out, mainString);
        writeNullableString(out, subString);
        writeNullableString(out, zoneString);
        writeValues(out, params instanceof Object[] ? (Object[]) params : null);
        writeValues(out, attributes);
        writeMeta(out, metaData);
        writeMeta(out, parameterMetaData);
        writeMeta(out, generatedMetaData);
        if (navigator == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            out.writeInt(navigator.getStartRow());
            navigator.reset();
            out.writeInt(navigator.getSize());
            while (navigator.next()) {
                writeValues(out, navigator.getCurrentRow());
            }
            navigator.reset();
        }
        SqlException[] w = warnings == null ? SqlException.EMPTY_ARRAY : warnings;
        out.writeInt(w.length);
        for (SqlException e : w) {
            writeNullableString(out, e.getMessage());
            writeNullableString(out, e.getSQLState());
            out.writeInt(e.getErrorCode());
        }
        // warnings travel in the array above; other chained results follow
        QueryResult next = chainedResult;
        while (next != null && next.mode == WARNING && warnings != null) {
            next = next.chainedResult;
        }
        if (next == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            next.write(out, false);
        }
    }

    private static QueryResult readBody(int mode, CalendarRowReader in) throws IOException {
        QueryResult r;
        if (mode == LobRequest.LARGE_OBJECT_OP) {
            int kind = in.readInt();
            long lobId = readLong(in);
            long offset = readLong(in);
            long length = readLong(in);
            byte[] bytes = (byte[]) readValue(in);
            String chars = readNullableString(in);
            r = new LobRequest(kind, lobId, offset, length, bytes, chars == null ? null : chars.toCharArray());
        } else {
            r = new QueryResult(mode);
        }
        r.databaseId = in.readInt();
        r.sessionId = readLong(in);
        r.id = readLong(in);
        r.statementId = readLong(in);
        r.sequence = readLong(in);
        r.rowCount = in.readInt();
        r.fetchSize = in.readInt();
        r.callLimit = in.readInt();
        r.errorCode = in.readInt();
        r.statementReturnType = in.readInt();
        r.queryFlags = in.readInt();
        r.queryTimeout = in.readInt();
        r.generateKeys = in.readInt();
        r.transactionAction = in.readInt();
        r.readOnlyFlag = in.readInt();
        r.readOnlyMode = in.readInt();
        r.cursorMode = in.readInt();
        r.navigationMode = in.readInt();
        r.startRow = in.readInt();
        r.resultKind = in.readInt();
        r.mainString = readNullableString(in);
        r.subString = readNullableString(in);
        r.zoneString = readNullableString(in);
        r.params = readValues(in);
        r.attributes = readValues(in);
        r.metaData = readMeta(in, false);
        r.parameterMetaData = readMeta(in, true);
        r.generatedMetaData = readMeta(in, false);
        if (in.readByte() != 0) {
            int startRow = in.readInt();
            int size = in.readInt();
            ArrayRowCollector rows = new ArrayRowCollector(size);
            for (int i = 0; i < size; i++) {
                rows.add(readValues(in));
            }
            rows.setStartRow(startRow);
            r.navigator = rows;
        }
        int warningCount = in.readInt();
        if (warningCount > 0) {
            SqlException[] w = new SqlException[warningCount];
            for (int i = 0; i < warningCount; i++) {
                String message = readNullableString(in);
                String state = readNullableString(in);
                w[i] = new SqlException(null, message, state, in.readInt());
            }
            r.setWarnings(w);
        }
        if (mode == ERROR) {
            r.exception = new SqlException(null, r.mainString, r.subString, r.errorCode);
        }
        if (in.readByte() != 0) {
            int chainedMode = in.readUnsignedByte();
            in.readInt();
            r.addChainedResult(readBody(chainedMode, in));
        }
        return r;
    }

    private static void writeLong(CalendarRowWriter out, long v) {
        out.writeInt((int) (v >>> 32));
        out.writeInt((int) v);
    }

    private static long readLong(CalendarRowReader in) throws IOException {
        long high = in.readInt();
        return (high << 32) | (in.readInt() & 0xffffffffL);
    }

    private static void writeNullableString(CalendarRowWriter out, String s) {
        if (s == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            out.writeString(s);
        }
    }

    private static String readNullableString(CalendarRowReader in) throws IOException {
        return in.readByte() == 0 ? null : in.readString();
    }

    private static void writeMeta(CalendarRowWriter out, ResultCallback meta) {
        if (meta == null) {
            out.writeByte(0);
            return;
        }
        out.writeByte(1);
        int n = meta.getColumnCount();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            writeNullableString(out, meta.columnLabels[i]);
            writeNullableString(out, meta.columnTypeNames[i]);
            ColumnType type = meta.columnTypes[i];
            out.writeByte(type == null ? 0 : 1);
            if (type != null) {
                out.writeInt(type.typeCode);
                out.writeInt(type.getPrecision());
                out.writeInt(type.getScale());
            }
            ResultColumn c = meta.columns[i];
            out.writeByte(c == null ? 0 : 1);
            if (c != null) {
                writeNullableString(out, c.getCatalogName());
                writeNullableString(out, c.getSchemaName());
                writeNullableString(out, c.getTableName());
                writeNullableString(out, c.getTypeName());
                out.writeInt(c.getNullable());
                out.writeByte((c.isWritable() ? 1 : 0) | (c.isAutoIncrement() ? 2 : 0) | (c.isSearchable() ? 4 : 0));
            }
            out.writeByte(meta.columnModes[i]);
            out.writeByte(meta.nullable[i]);
        }
    }

    private static ResultCallback readMeta(CalendarRowReader in, boolean parameters) throws IOException {
        if (in.readByte() == 0) {
            return null;
        }
        int n = in.readInt();
        ResultCallback meta = parameters ? ResultCallback.forParameters(n) : ResultCallback.forColumns(n);
        for (int i = 0; i < n; i++) {
            meta.columnLabels[i] = readNullableString(in);
            meta.columnTypeNames[i] = readNullableString(in);
            if (in.readByte() != 0) {
                int code = in.readInt();
                int precision = in.readInt();
                meta.columnTypes[i] = new ColumnType(code, precision, in.readInt());
            }
            if (in.readByte() != 0) {
                ResultColumn c = new ResultColumn(readNullableString(in), readNullableString(in),
                    readNullableString(in), readNullableString(in));
                int nullability = in.readInt();
                if (nullability != java.sql.ResultSetMetaData.columnNullableUnknown) {
                    c.setNullable(nullability == java.sql.ResultSetMetaData.columnNullable);
                }
                int flags = in.readByte();
                c.setWritable((flags & 1) != 0);
                c.setAutoIncrement((flags & 2) != 0);
                c.setSearchable((flags & 4) != 0);
                meta.columns[i] = c;
            }
            meta.columnModes[i] = in.readByte();
            meta.nullable[i] = in.readByte();
        }
        return meta;
    }

    private static void writeValues(CalendarRowWriter out, Object[] values) {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (Object v : values) {
            writeValue(out, v);
        }
    }

    private static Object[] readValues(CalendarRowReader in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        Object[] values = new Object[n];
        for (int i = 0; i < n; i++) {
            values[i] = readValue(in);
        }
        return values;
    }

    private static void writeValue(CalendarRowWriter out, Object v) {
        if (v == null) {
            out.writeByte(0);
        } else if (v instanceof Integer) {
            out.writeByte(1);
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeByte(2);
            writeLong(out, (Long) v);
        } else if (v instanceof Short) {
            out.writeByte(3);
            out.writeInt((Short) v);
        } else if (v instanceof Byte) {
            out.writeByte(4);
            out.writeByte((Byte) v);
        } else if (v instanceof Boolean) {
            out.writeByte(5);
            out.writeByte(((Boolean) v) ? 1 : 0);
        } else if (v instanceof Double) {
            out.writeByte(6);
            writeLong(out, Double.doubleToLongBits((Double) v));
        } else if (v instanceof Float) {
            out.writeByte(7);
            out.writeInt(Float.floatToIntBits((Float) v));
        } else if (v instanceof BigDecimal) {
            out.writeByte(8);
            out.writeString(((BigDecimal) v).toString());
        } else if (v instanceof byte[]) {
            out.writeByte(10);
            out.writeByteArray((byte[]) v);
        } else if (v instanceof DateTimeValue) {
            DateTimeValue d = (DateTimeValue) v;
            out.writeByte(11);
            writeLong(out, d.getSeconds());
            out.writeInt(d.getNanos());
            out.writeInt(d.getZone());
        } else if (v instanceof SecondsAndNanos) {
            SecondsAndNanos t = (SecondsAndNanos) v;
            out.writeByte(12);
            out.writeInt(t.getSeconds());
            out.writeInt(t.getNanos());
            out.writeInt(t.getZone());
        } else if (v instanceof BigInteger) {
            out.writeByte(13);
            out.writeString(v.toString());
        } else {
            out.writeByte(9);
            out.writeString(v.toString());
        }
    }

    private static Object readValue(CalendarRowReader in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 0:
                return null;
            case 1:
                return Integer.valueOf(in.readInt());
            case 2:
                return Long.valueOf(readLong(in));
            case 3:
                return Short.valueOf((short) in.readInt());
            case 4:
                return Byte.valueOf(in.readByte());
            case 5:
                return Boolean.valueOf(in.readByte() != 0);
            case 6:
                return Double.valueOf(Double.longBitsToDouble(readLong(in)));
            case 7:
                return Float.valueOf(Float.intBitsToFloat(in.readInt()));
            case 8:
                return new BigDecimal(in.readString());
            case 10:
                return in.readByteArray();
            case 11: {
                long seconds = readLong(in);
                int nanos = in.readInt();
                return new DateTimeValue(seconds, nanos, in.readInt());
            }
            case 12: {
                int seconds = in.readInt();
                int nanos = in.readInt();
                return new SecondsAndNanos(seconds, nanos, in.readInt());
            }
            case 13:
                return new BigInteger(in.readString());
            case 9:
                return in.readString();
            default:
                throw new IOException("unknown value tag " + tag);
        }
    }
}
