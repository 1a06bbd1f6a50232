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

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CloudSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.AsyncResultQueue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.CachedStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ValueHolder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.OutputStreamWrapper;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rowio.RowInput;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rowio.RowReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * The unit of communication between a connection and a session (HSQLDB's Result): every request
 * (execute SQL, prepare, fetch, end a transaction, set an attribute ...) and every response (an
 * update count, rows, an error, a prepared statement ...) is one. The mode says which; the other
 * fields hold what that mode needs. One id field serves as statement, result and cursor id, as a
 * request names one of them at a time.
 */
public class QueryResult {

    // modes (HSQLDB's ResultConstants)
    static final int UPDATECOUNT = 1;
    static final int ERROR = 2;
    static final int DATA = 3;
    static final int PREPARE_ACK = 4;
    static final int SETSESSIONATTR = 6;
    static final int GETSESSIONATTR = 7;
    static final int BATCHEXECDIRECT = 8;
    static final int BATCHEXECUTE = 9;
    static final int CONNECTACKNOWLEDGE = 11;
    static final int REQUESTDATA = 13;
    static final int BATCHEXECRESPONSE = 16;
    static final int WARNING = 19;
    static final int GENERATED = 20;
    static final int BULK_OPEN = 22;
    static final int BULK_SEND = 24;
    static final int BULK_END = 25;
    static final int CONNECT = 31;
    static final int EXECDIRECT = 34;
    static final int EXECUTE = 35;
    static final int FREESTMT = 36;
    static final int PREPARE = 37;
    static final int VALUE = 42;
    static final int CALL_RESPONSE = 43;

    /** The number of values of a session attribute row: id, int, boolean and text. */
    static final int ATTRIBUTE_SLOTS = 4;

    public static final QueryResult UPDATE_ZERO = new QueryResult(UPDATECOUNT, 0);
    public static final QueryResult UPDATE_ONE = new QueryResult(UPDATECOUNT, 1);
    public static final QueryResult EMPTY = UPDATE_ZERO;
    public static final QueryResult ONE_ROW = UPDATE_ONE;
    public static final QueryResult EMPTY_RESULT = new QueryResult(UPDATECOUNT, 0);

    public int mode;
    long sessionId;
    String databaseId;
    /** The statement, result or cursor id. */
    long id;
    /** SQL text, savepoint or database name, or error message. */
    String mainString;
    /** SQL state of an error; connection properties of a connect request. */
    String subString;
    String databaseFile;
    int errorCode;
    SqlException exception;
    int statementType;
    /** Max rows of a request, the count of an update count result. */
    public int updateCount;
    int fetchSize;
    QueryResult chainedResult;
    /** The columns of the rows. */
    public ResultDescriptor descriptor;
    /** The parameters of a prepared statement. */
    public ResultDescriptor rowMetadata;
    ResultDescriptor generatedMetaData;
    int generateKeys;
    public int resultProperties;
    public int queryTimeout;
    /** Parameter values of an execute request; a single value of a VALUE result. */
    public Object valueData;
    public CachedStatement statement;
    public RowNavigator navigator;

    /** The action of an end-transaction request (commit, rollback, savepoint ...). */
    public int isolationLevel;
    /** 1 when the rows are to be read by the asynchronous fetch. */
    public int streamingMode;
    /** Client-side: 1 fetches in blocks. */
    public int fetchMode;
    /** 1 while more blocks of an asynchronous fetch follow. */
    public int resultMode;
    public SqlHeader header;
    public AsyncResultQueue asyncQueue;
    long startOffset;
    public SqlException[] warnings;
    /** Connect acknowledge: 1 when the session is read-only. */
    public int readOnlyMode;
    /** Connect request: 1 for a read-only session. */
    public int sessionReadOnly;
    int sessionMode;
    int stmtCallLimit;
    int fetchRowLimit;
    String rowIdColumnName;
    String databaseVersion;
    String driverVersion;
    /** Prepare response: 1 when the statement's rows can be updated through the cursor. */
    public int updateFlag;
    /** End of a bulk load: the first error row to report. */
    public int rowIndex;
    /** The label mode, fragment size and offset of an SQL request. */
    int labelMode;
    int fragmentSize;
    int offset;
    Object parameterList;
    CloudSession session;

    public QueryResult(int mode) {
        this.mode = mode;
    }

    public QueryResult(int mode, int count) {
        this.mode = mode;
        this.updateCount = count;
    }

    // ---------------------------------------------------------------- requests

    /** A connect request: database name, connection properties, database file and session settings. */
    public static QueryResult newConnectRequest(String database, String properties, String databaseFile,
                                                int sessionMode, int stmtCallLimit, int fetchRowLimit,
                                                int readOnly) {
        QueryResult r = new QueryResult(CONNECT);
        r.mainString = database;
        r.subString = properties;
        r.databaseFile = databaseFile;
        r.sessionMode = sessionMode;
        r.stmtCallLimit = stmtCallLimit;
        r.fetchRowLimit = fetchRowLimit;
        r.sessionReadOnly = readOnly;
        return r;
    }

    /** A request a connection reuses for its commands, whose mode it sets before each use. */
    public static QueryResult newRequest() {
        QueryResult r = new QueryResult(EXECDIRECT);
        r.valueData = new Object[ATTRIBUTE_SLOTS];
        return r;
    }

    /**
     * A request to prepare SQL text (SqlSession mode 37): the answer is the PREPARE_ACK with the
     * statement id, its result columns and parameters, which PhoenixStatement.executeSql reads.
     */
    public static QueryResult newSqlResult() {
        return new QueryResult(PREPARE);
    }

    /** A request to run SQL text and fetch its rows in blocks. */
    public static QueryResult newFetchResult() {
        QueryResult r = new QueryResult(EXECDIRECT);
        r.streamingMode = 1;
        return r;
    }

    /** A request to run a prepared statement (the cursor) with the given parameter types. */
    public static QueryResult newCursorResult(SqlTypes[] types, long cursorId) {
        QueryResult r = new QueryResult(EXECUTE);
        r.id = cursorId;
        r.rowMetadata = parameterDescriptor(types);
        r.navigator = new RowBuffer();
        return r;
    }

    /** A request to release a prepared statement (the cursor). */
    public static QueryResult forCursor(long cursorId) {
        QueryResult r = new QueryResult(FREESTMT);
        r.id = cursorId;
        return r;
    }

    /** A bulk load batch for the load with the given handle, of rows of the given types. */
    public static QueryResult createBatch(SqlTypes[] types, long handle) {
        QueryResult r = new QueryResult(BULK_SEND);
        r.id = handle;
        r.rowMetadata = parameterDescriptor(types);
        r.navigator = new RowBuffer();
        return r;
    }

    /** The end of a bulk load: action 1 commits, 2 aborts; the errors are reported from row 0. */
    public static QueryResult createEnd(long handle, int action) {
        QueryResult r = new QueryResult(BULK_END);
        r.id = handle;
        r.isolationLevel = action;
        r.rowIndex = 0;
        return r;
    }

    /** Releases the bulk load with the given handle. */
    public static QueryResult createClose(long handle) {
        QueryResult r = new QueryResult(FREESTMT);
        r.id = handle;
        return r;
    }

    private static ResultDescriptor parameterDescriptor(SqlTypes[] types) {
        ResultDescriptor d = ResultDescriptor.createForParameters(types == null ? 0 : types.length);
        if (types != null) {
            System.arraycopy(types, 0, d.types, 0, types.length);
        }
        return d;
    }

    /**
     * Sets the SQL text and properties of a direct-execution request: the parameter list, label
     * mode, fragment size, offset, row limit, statement type and the columns whose generated keys
     * are asked for (null for none).
     */
    public void initSql(String sql, Object parameterList, int labelMode, int fragmentSize, int offset,
                        int maxRows, int statementType, int[] generatedIndexes, String[] generatedNames) {
        this.mainString = sql;
        this.parameterList = parameterList;
        this.labelMode = labelMode;
        this.fragmentSize = fragmentSize;
        this.offset = offset;
        this.updateCount = maxRows;
        this.statementType = statementType;
        this.generateKeys = generatedIndexes != null || generatedNames != null ? 1 : 2;
        this.generatedMetaData = null;
        if (generatedNames != null) {
            this.generatedMetaData = ResultDescriptor.create(generatedNames.length);
            System.arraycopy(generatedNames, 0, this.generatedMetaData.labels, 0, generatedNames.length);
        } else if (generatedIndexes != null) {
            this.generatedMetaData = ResultDescriptor.create(generatedIndexes.length);
            for (int i = 0; i < generatedIndexes.length; i++) {
                this.generatedMetaData.labels[i] = Integer.toString(generatedIndexes[i]);
            }
        }
    }

    /** Sets the parameter values and fetch properties of an execute request. */
    public void initFetch(Object[] parameters, Object parameterList, int fetchSize, int updateFlag, int labelMode) {
        this.valueData = parameters;
        this.parameterList = parameterList;
        this.fetchSize = fetchSize;
        this.updateFlag = updateFlag;
        this.labelMode = labelMode;
    }

    public void setType(int mode) {
        this.mode = mode;
    }

    public int getType() {
        return mode;
    }

    public void setStatementId(long id) {
        this.id = id;
    }

    public void setMaxRows(int maxRows) {
        this.updateCount = maxRows;
    }

    public int getMaxRows() {
        return updateCount;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setStatementText(String sql) {
        this.mainString = sql;
    }

    public void setCommand(String command) {
        this.mainString = command;
    }

    public String getMainString() {
        return mainString;
    }

    public void setMainString(String mainString) {
        this.mainString = mainString;
    }

    public String getPropertiesString() {
        return subString;
    }

    public int getSessionMode() {
        return sessionMode;
    }

    public int getStmtCallLimit() {
        return stmtCallLimit;
    }

    public int getFetchRowLimit() {
        return fetchRowLimit;
    }

    public void setSession(CloudSession session) {
        this.session = session;
    }

    /** The values of a set-attribute request: id, int, boolean and text slots. */
    public Object[] getValueData() {
        if (!(valueData instanceof Object[])) {
            valueData = new Object[ATTRIBUTE_SLOTS];
        }
        return (Object[]) valueData;
    }

    public Object[] getAttributeValues() {
        return getValueData();
    }

    /** The attribute a get-attribute request asks for. */
    public int getAttributeId() {
        return getValueData()[0] instanceof Integer ? (Integer) getValueData()[0] : 0;
    }

    public int getActionType() {
        return isolationLevel;
    }

    public int getStatementType() {
        return statementType;
    }

    public int getGeneratedKeyMode() {
        return generateKeys;
    }

    public ResultDescriptor getGeneratedKeyColumns() {
        return generatedMetaData;
    }

    public void setStatement(CachedStatement statement) {
        this.statement = statement;
    }

    /** The prepared statement a prepare response describes. */
    public CachedStatement getStatementInfo() {
        return statement;
    }

    // --------------------------------------------------------------- responses

    /** The answer to a connect request. */
    public static QueryResult newConnectionAcknowledge(long sessionId, String databaseId, String rowIdColumnName,
                                                       String databaseVersion, String driverVersion,
                                                       boolean readOnly) {
        QueryResult r = new QueryResult(CONNECTACKNOWLEDGE);
        r.sessionId = sessionId;
        r.databaseId = databaseId;
        r.rowIdColumnName = rowIdColumnName;
        r.databaseVersion = databaseVersion;
        r.driverVersion = driverVersion;
        r.readOnlyMode = readOnly ? 1 : 0;
        return r;
    }

    /** Describes a prepared statement: its id, type, result columns and parameters. */
    public static QueryResult newPreparedStatementResult(CachedStatement statement) {
        QueryResult r = new QueryResult(PREPARE_ACK);
        r.statement = statement;
        r.id = statement.getId();
        r.statementType = statement.getType();
        r.descriptor = statement.getResultDescriptor();
        r.rowMetadata = statement.getRowDescriptor();
        return r;
    }

    /** Describes a prepared statement together with the first rows it produced. */
    public static QueryResult newPrepareResponse(CachedStatement statement, QueryResult rows) {
        QueryResult r = newPreparedStatementResult(statement);
        if (rows != null) {
            r.navigator = rows.navigator;
            if (rows.descriptor != null) {
                r.descriptor = rows.descriptor;
            }
        }
        return r;
    }

    /** An empty result for the generated keys of the given columns. */
    public static QueryResult newGeneratedKeysResult(ResultDescriptor columns) {
        QueryResult r = new QueryResult(GENERATED);
        r.descriptor = columns;
        r.navigator = new RowBuffer();
        return r;
    }

    /** The update counts of a batch, followed by its generated keys and its error. */
    public static QueryResult newBatchResponse(int[] updateCounts, QueryResult generatedKeys, QueryResult error) {
        QueryResult r = new QueryResult(BATCHEXECRESPONSE);
        r.appendResult(generatedKeys);
        r.appendResult(error);
        r.descriptor = ResultDescriptor.create(1);
        r.descriptor.types[0] = SqlTypes.INTEGER_TYPE;
        r.navigator = new RowBuffer(updateCounts.length);
        for (int count : updateCounts) {
            r.navigator.add(new Object[] {count});
        }
        return r;
    }

    public static QueryResult of(int[] updateCounts, QueryResult generatedKeys, QueryResult error) {
        return newBatchResponse(updateCounts, generatedKeys, error);
    }

    public static QueryResult ofBatch(int[] updateCounts, QueryResult generatedKeys, QueryResult error) {
        return newBatchResponse(updateCounts, generatedKeys, error);
    }

    /** Rows held by the given navigator. */
    public static QueryResult of(RowNavigator navigator) {
        QueryResult r = new QueryResult(DATA);
        r.navigator = navigator;
        return r;
    }

    public static QueryResult newNavigatorResult(RowNavigator navigator) {
        return of(navigator);
    }

    /** A one-row result of session attributes: id, int, boolean and text slots. */
    public static QueryResult newSingleRowResult() {
        QueryResult r = new QueryResult(DATA);
        r.descriptor = ResultDescriptor.create(ATTRIBUTE_SLOTS);
        r.navigator = new RowBuffer(1);
        r.navigator.add(new Object[ATTRIBUTE_SLOTS]);
        return r;
    }

    public Object[] getSingleRowData() {
        navigator.reset();
        return navigator.getNext();
    }

    public static QueryResult newErrorResult(Throwable t) {
        return newErrorResultForSql(t, null);
    }

    public static QueryResult fromError(Throwable t) {
        return newErrorResultForSql(t, null);
    }

    public static QueryResult fromThrowable(Throwable t) {
        return newErrorResultForSql(t, null);
    }

    /** An error result for the failure; the SQL text, when given, is named in the message. */
    public static QueryResult newErrorResultForSql(Throwable t, String sql) {
        QueryResult r = new QueryResult(ERROR);
        if (t instanceof SqlException) {
            r.exception = (SqlException) t;
        } else if (t instanceof SQLException) {
            SQLException e = (SQLException) t;
            r.exception = new SqlException(e, e.getMessage(), e.getSQLState(), e.getErrorCode());
        } else {
            if (t instanceof OutOfMemoryError) {
                System.gc();
            }
            r.exception = ErrorFactory.error(t, 458, t.toString());
        }
        r.mainString = r.exception.getMessage();
        if (sql != null) {
            r.mainString += " in statement [" + sql + "]";
        }
        r.subString = r.exception.getSQLState();
        r.errorCode = r.exception.getVendorCode();
        return r;
    }

    static QueryResult newWarningResult(SqlException w) {
        QueryResult r = new QueryResult(WARNING);
        r.exception = w;
        r.mainString = w.getMessage();
        r.subString = w.getSQLState();
        r.errorCode = w.getVendorCode();
        return r;
    }

    // ------------------------------------------------------------------ access

    public boolean isError() {
        return mode == ERROR;
    }

    public boolean isFailed() {
        return mode == ERROR;
    }

    public boolean isUpdateCount() {
        return mode == UPDATECOUNT;
    }

    public boolean isSimpleValue() {
        return mode == VALUE;
    }

    /** True for results that carry rows. */
    public boolean isQuery() {
        return mode == DATA || mode == GENERATED;
    }

    public SqlException getException() {
        return exception;
    }

    public String getErrorMessage() {
        return mainString;
    }

    public String getErrorSqlState() {
        return subString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public long getResultId() {
        return id;
    }

    public long getStatementId() {
        return id;
    }

    public long getCursorId() {
        return id;
    }

    public long getHandle() {
        return id;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public String getRowIdColumnName() {
        return rowIdColumnName;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }

    public Object getValueObject() {
        return valueData;
    }

    /** The values of the OUT parameters of a call response. */
    public Object[] getOutputValues() {
        return (Object[]) valueData;
    }

    // ----------------------------------------------------------------- chaining

    public QueryResult getChainedResult() {
        return chainedResult;
    }

    public QueryResult getChained() {
        return chainedResult;
    }

    public QueryResult getChainedNext() {
        return chainedResult;
    }

    /** Adds the result at the end of this result's chain; null adds nothing. */
    public void appendResult(QueryResult result) {
        QueryResult current = this;
        while (current.chainedResult != null) {
            current = current.chainedResult;
        }
        current.chainedResult = result;
    }

    public void chain(QueryResult result) {
        appendResult(result);
    }

    /** Chains a warning result for each warning; null adds none. */
    public void addWarnings(SqlException[] warnings) {
        if (warnings == null) {
            return;
        }
        for (SqlException w : warnings) {
            appendResult(newWarningResult(w));
        }
    }

    // -------------------------------------------------------------------- rows

    public RowNavigator getNavigator() {
        return navigator;
    }

    /** The navigator, made empty when there is none yet. */
    public RowNavigator navigator() {
        if (navigator == null) {
            navigator = new RowBuffer();
        }
        return navigator;
    }

    public boolean hasNavigator() {
        return navigator != null;
    }

    public void attachNavigator(RowNavigator navigator) {
        this.navigator = navigator;
    }

    /** The parameter rows of a batch request, before the first. */
    public RowNavigator getBatchNavigator() {
        RowNavigator n = navigator();
        n.reset();
        return n;
    }

    public void addRow(Object[] row) {
        navigator().add(row);
    }

    public void addBatchRow(Object[] parameters) {
        navigator().add(parameters);
    }

    /** Makes a reused batch request a batch execute of no rows yet. */
    public void resetBatch() {
        mode = BATCHEXECUTE;
        navigator().clear();
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public long getStartOffset() {
        return startOffset;
    }


    // ------------------------------------------------------------------- wire

    /*
     * A result travels as its mode byte, the total length of the message as an int (-1 when the
     * writer streams and the reader takes the bytes as they come), then the fields below, the
     * descriptors, the value data, the rows, the warnings and the chained result.
     */

    /**
     * Sends the result: the session is not used; out receives the message built in the writer's
     * buffer (in streaming mode, the filled parts of it as they are written).
     */
    public void write(Object session, OutputStreamWrapper out, RowInput writer) throws IOException {
        writeTo(writer, true);
        out.write(writer.getBuffer(), 0, writer.size());
        out.flush();
        writer.reset();
    }

    /** Writes the whole message into the writer's buffer; withChain includes the chained results. */
    public void writeTo(RowInput writer, boolean withChain) throws IOException {
        writer.reset();
        writer.writeByte(mode);
        writer.writeInt(-1);
        writeContent(writer, withChain);
        if (!writer.isStreaming()) {
            writer.writeIntAt(writer.size(), 1);
        }
    }

    private void writeContent(RowInput w, boolean withChain) {
        w.writeLong(id);
        w.writeLong(sessionId);
        w.writeString(databaseId);
        w.writeString(mainString);
        w.writeString(subString);
        w.writeString(databaseFile);
        w.writeString(rowIdColumnName);
        w.writeString(databaseVersion);
        w.writeString(driverVersion);
        int[] ints = {errorCode, statementType, updateCount, fetchSize, generateKeys, resultProperties, queryTimeout,
                isolationLevel, streamingMode, fetchMode, resultMode, readOnlyMode, sessionReadOnly, sessionMode,
                stmtCallLimit, fetchRowLimit, updateFlag, rowIndex, labelMode, fragmentSize, offset};
        w.writeInt(ints.length);
        for (int v : ints) {
            w.writeInt(v);
        }
        w.writeLong(startOffset);
        writeDescriptor(w, descriptor);
        writeDescriptor(w, rowMetadata);
        writeDescriptor(w, generatedMetaData);
        if (valueData instanceof Object[]) {
            Object[] values = (Object[]) valueData;
            w.writeInt(values.length);
            for (Object v : values) {
                w.writeValue(v);
            }
        } else {
            w.writeInt(-1);
            w.writeValue(valueData);
        }
        if (navigator == null) {
            w.writeInt(-1);
        } else {
            w.writeInt(navigator.getSize());
            navigator.reset();
            while (navigator.hasNext()) {
                Object[] row = navigator.getNext();
                w.writeInt(row.length);
                for (Object v : row) {
                    w.writeValue(v);
                }
            }
            navigator.reset();
        }
        SqlException[] ws = warnings == null ? SqlException.EMPTY_ARRAY : warnings;
        w.writeInt(ws.length);
        for (SqlException e : ws) {
            w.writeString(e.getMessage());
            w.writeString(e.getSQLState());
            w.writeInt(e.getVendorCode());
        }
        boolean chained = withChain && chainedResult != null;
        w.writeBoolean(chained);
        if (chained) {
            w.writeByte(chainedResult.mode);
            chainedResult.writeContent(w, true);
        }
    }

    private static void writeDescriptor(RowInput w, ResultDescriptor d) {
        if (d == null) {
            w.writeInt(-1);
            return;
        }
        int n = d.getColumnCount();
        w.writeInt(n);
        w.writeBoolean(d.nullabilities != null);
        for (int i = 0; i < n; i++) {
            w.writeString(d.labels[i]);
            SqlTypes t = d.types[i];
            w.writeBoolean(t != null);
            if (t != null) {
                w.writeInt(t.typeCode);
                w.writeLong(t.precision);
                w.writeInt(t.scale);
            }
            ValueHolder h = d.holders[i];
            w.writeBoolean(h != null);
            if (h != null) {
                w.writeString(h.catalogName);
                w.writeString(h.schemaName);
                w.writeString(h.tableName);
                w.writeString(h.name);
                w.writeBoolean(h.isNullable());
                w.writeBoolean(h.isSearchable());
            }
            w.writeString(d.tableNames == null ? null : d.tableNames[i]);
            w.writeString(d.typeNames == null ? null : d.typeNames[i]);
            w.writeString(d.extras == null ? null : d.extras[i]);
            if (d.nullabilities != null) {
                w.writeByte(d.nullabilities[i]);
                w.writeInt(d.nativeTypeIds == null ? 0 : d.nativeTypeIds[i]);
                w.writeString(d.columnSizes == null ? null : d.columnSizes[i]);
                w.writeByte(d.flags == null ? 1 : d.flags[i]);
            }
        }
    }

    private static ResultDescriptor readDescriptor(RowReader in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        boolean parameters = in.readBoolean();
        ResultDescriptor d = parameters ? ResultDescriptor.createSized(n) : ResultDescriptor.create(n);
        if (parameters) {
            d.nativeTypeIds = new int[n];
        }
        for (int i = 0; i < n; i++) {
            d.labels[i] = in.readString();
            if (in.readBoolean()) {
                int code = in.readInt();
                long precision = in.readLong();
                int scale = in.readInt();
                d.types[i] = SqlTypes.create(code, (int) Math.min(precision, Integer.MAX_VALUE), scale);
            }
            if (in.readBoolean()) {
                d.holders[i] = new ValueHolder(in.readString(), in.readString(), in.readString(), in.readString());
                d.holders[i].setNullable(in.readBoolean());
                d.holders[i].setSearchable(in.readBoolean());
                d.holders[i].label = d.labels[i];
            }
            String tableName = in.readString();
            String typeName = in.readString();
            String extra = in.readString();
            if (!parameters) {
                d.tableNames[i] = tableName;
                d.typeNames[i] = typeName;
                d.extras[i] = extra;
            }
            if (parameters) {
                d.nullabilities[i] = in.readByte();
                d.nativeTypeIds[i] = in.readInt();
                d.columnSizes[i] = in.readString();
                d.flags[i] = in.readByte();
            }
        }
        return d;
    }

    private static QueryResult readContent(int mode, RowReader in, boolean keepChain) throws IOException {
        QueryResult r = new QueryResult(mode);
        r.id = in.readLong();
        r.sessionId = in.readLong();
        r.databaseId = in.readString();
        r.mainString = in.readString();
        r.subString = in.readString();
        r.databaseFile = in.readString();
        r.rowIdColumnName = in.readString();
        r.databaseVersion = in.readString();
        r.driverVersion = in.readString();
        int[] ints = new int[in.readInt()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = in.readInt();
        }
        int k = 0;
        r.errorCode = ints[k++];
        r.statementType = ints[k++];
        r.updateCount = ints[k++];
        r.fetchSize = ints[k++];
        r.generateKeys = ints[k++];
        r.resultProperties = ints[k++];
        r.queryTimeout = ints[k++];
        r.isolationLevel = ints[k++];
        r.streamingMode = ints[k++];
        r.fetchMode = ints[k++];
        r.resultMode = ints[k++];
        r.readOnlyMode = ints[k++];
        r.sessionReadOnly = ints[k++];
        r.sessionMode = ints[k++];
        r.stmtCallLimit = ints[k++];
        r.fetchRowLimit = ints[k++];
        r.updateFlag = ints[k++];
        r.rowIndex = ints[k++];
        r.labelMode = ints[k++];
        r.fragmentSize = ints[k++];
        r.offset = ints[k];
        r.startOffset = in.readLong();
        r.descriptor = readDescriptor(in);
        r.rowMetadata = readDescriptor(in);
        r.generatedMetaData = readDescriptor(in);
        int values = in.readInt();
        if (values < 0) {
            r.valueData = in.readValue();
        } else {
            Object[] data = new Object[values];
            for (int i = 0; i < values; i++) {
                data[i] = in.readValue();
            }
            r.valueData = data;
        }
        int rows = in.readInt();
        if (rows >= 0) {
            RowBuffer buffer = new RowBuffer(rows);
            for (int i = 0; i < rows; i++) {
                Object[] row = new Object[in.readInt()];
                for (int c = 0; c < row.length; c++) {
                    row[c] = in.readValue();
                }
                buffer.add(row);
            }
            r.navigator = buffer;
        }
        int warningCount = in.readInt();
        if (warningCount > 0) {
            r.warnings = new SqlException[warningCount];
            for (int i = 0; i < warningCount; i++) {
                r.warnings[i] = new SqlException(null, in.readString(), in.readString(), in.readInt());
            }
        }
        if (r.mode == ERROR) {
            r.exception = new SqlException(null, r.mainString, r.subString, r.errorCode);
        }
        if (in.readBoolean()) {
            QueryResult chained = readContent(in.readUnsignedByte(), in, true);
            if (keepChain) {
                r.chainedResult = chained;
            }
        }
        return r;
    }

    /**
     * Reads an answer whose mode byte was taken already; the reader stands on the length that
     * follows it. The session and the data stream are not used: the reader holds the message.
     */
    public static QueryResult readFromBytes(Object session, QueryResult request, byte mode, DataInputStream data,
                                            RowReader reader, boolean keepChain) throws IOException {
        reader.readInt();
        return readContent(mode & 0xFF, reader, keepChain);
    }

    /** Reads an answer from the stream: its mode and length, then its content through the reader. */
    public static QueryResult readFromStream(QueryResult request, DataInputStream in, RowReader reader) throws IOException {
        int mode = in.readUnsignedByte();
        int length = in.readInt();
        if (length < 0) {
            reader.resetBuffer(0);
        } else {
            reader.load(length - 5);
        }
        return readContent(mode, reader, true);
    }

    // ------------------------------------------------------------------ logging

    /** Adds the result to the message being built; request tells which side it is. */
    public void appendLog(LogBuilder log, boolean request) {
        log.addLogPair(request ? "request" : "result", mode).addLogPair("id", id);
        if (mainString != null && mode != CONNECT) {
            log.addLogPair(mode == ERROR ? "message" : "sql", mainString);
        }
        switch (mode) {
            case ERROR:
                log.addLogPair("sqlState", subString).addLogPair("errorCode", errorCode);
                break;
            case UPDATECOUNT:
                log.addLogPair("updateCount", updateCount);
                break;
            case DATA:
                if (navigator != null) {
                    log.addLogPair("rowCount", navigator.getRowCount());
                }
                break;
            default:
                break;
        }
    }
}
