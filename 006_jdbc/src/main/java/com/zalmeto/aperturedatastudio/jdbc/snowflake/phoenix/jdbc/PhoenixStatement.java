/*
 * Runs SQL for a JDBC statement over the connection's client session. A query text is first sent
 * by executeQueryText(), which keeps the server result id plus the parameter and result column
 * types; execute() and executeBatchStatements() then send requests carrying parameter rows
 * converted from ParameterValue objects into the session's value types. Each response is a chain
 * of QueryResult entries that collectWarnings() walks after execute and batch calls, routing
 * warnings to the warning sink, errors into firstBatchError, the last type-20 entry into
 * lastResult and type-3 entries onto currentResult. Result columns are described by PhoenixValue
 * descriptors that createResultSet() and buildResultMetaData() hand on, and output parameters are
 * converted back using the connection's calendar. close() releases the server result and clears
 * the state, after which the statement cannot be used.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ColumnList;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ClobData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ConversionTargets;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DatabaseMetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseResultSet;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ArrayResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseStatement;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ParameterValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.QueryOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.DateTimeText;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ResultColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlFormat;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.map.MapKeys;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.EpochTimestamp;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

public class PhoenixStatement
extends BaseStatement {
    static final int RESULT_MODE_PLAIN = 1;
    static final int RESULT_MODE_PREPARED = 2;
    /**
     * Set in the constructor and cleared by close(); most methods dereference it, so none of them
     * may run after close().
     */
    private ClientConnection connection;
    private boolean isClosed;
    protected QueryResult currentResult;
    protected QueryResult batchResult;
    /**
     * Per-row counts of the last batch, sized to the number of parameter rows; rows the server
     * returns no count for keep -2, JDBC's success-without-count value.
     */
    private int[] batchUpdateCounts;
    /**
     * Read-once state handed out by getMoreResultsState(): execute() sets 2 when the current
     * result has a result set and 3 when it does not, and each read resets it to 1.
     */
    private int moreResultsState = 0;
    /**
     * Server result id recorded by executeQueryText(); non-zero makes execute() and
     * executeBatchStatements() send requests against it, and closeServerResult() releases it and
     * resets it to 0.
     */
    protected long resultId;
    int resultStatus;
    ResultCallback resultMetadata;
    ResultCallback resultData;
    /**
     * Parameter column types taken from the parameter metadata of the executeQueryText() response;
     * their length fixes how many values each row yields in extractRowParameters().
     */
    ColumnType[] columnTypes;
    byte[] columnModes;
    long[] columnSizes;
    boolean hasLobColumns;
    /**
     * Result column descriptors built by buildColumnDescriptors(); every result set this statement
     * creates is initialised with them.
     */
    PhoenixValue[] columnDescriptors;
    int queryFlags;
    int cursorMode;
    protected boolean closeOnCompletion;
    protected QueryResult outputResult;
    protected QueryResult pendingResult;
    private String[] cachedColumnNames;
    private int batchMode;
    /**
     * Last type-20 entry found by collectWarnings() in the response chain; getWarnings() and
     * getArrayResult() read their columns and rows from it.
     */
    private QueryResult lastResult;
    private ColumnList cachedWarnings;
    private BaseData[][] cachedRows;
    /**
     * Labels used to resolve named parameters; filled only when the executeQueryText() response
     * reports error detail kind 7.
     */
    private String[] columnLabels;
    /**
     * Head of the error entries collected from the last response chain; later errors are appended
     * to it and executeBatchStatements() walks them to chain exceptions.
     */
    QueryResult firstBatchError;
    /**
     * Calendar from the connection, used for time-zone offsets and for field arithmetic on TIME
     * parameters, which moves its time and clears its fields.
     */
    private Calendar calendar;
    static String footprint = "$Revision$";

    /**
     * Captures the connection and its calendar once; both are relied on until close().
     */
    PhoenixStatement(ClientConnection clientConnection) {
        this.cachedRows = (BaseData[][])null;
        this.connection = clientConnection;
        this.calendar = clientConnection.getCalendar();
    }

    @Override
    public void close() throws SQLException {
        // Repeated calls return at once, since connection is already null and the server release
        // could not run.
        if (this.isClosed) {
            return;
        }
        // A failure to release the server result is held back so local state is still cleared and
        // the statement marked closed before it is rethrown.
        SQLException closeError = null;
        if (this.resultId != 0L) {
            try {
                this.closeServerResult();
            }
            catch (SQLException e) {
                closeError = e;
            }
        }
        this.batchResult = null;
        this.currentResult = null;
        this.connection = null;
        this.columnTypes = null;
        this.columnModes = null;
        this.cachedColumnNames = null;
        this.pendingResult = null;
        this.outputResult = null;
        this.lastResult = null;
        this.cachedWarnings = null;
        this.cachedRows = (BaseData[][])null;
        this.isClosed = true;
        if (closeError != null) {
            throw closeError;
        }
    }

    void closeServerResult() throws SQLException {
        // The release request is built from resultId and sent only while the connection is open;
        // the finally block resets resultId to 0 on every path, so a failed release is not
        // attempted again by a later close().
        if (this.resultId != 0L) {
            try {
                if (!this.connection.isClosed) {
                    try {
                        this.connection.session.execute(QueryResult.forResultId(this.resultId));
                        // Warnings raised by the release are moved into this statement's warning
                        // sink.
                        this.connection.flushWarnings(this.warningSink);
                    }
                    catch (SqlException sqlException) {
                        this.resultId = 0L;
                        throw this.connection.wrapError(sqlException);
                    }
                }
            }
            finally {
                this.resultId = 0L;
            }
        }
    }

    @Override
    public String getRowIdColumnName() {
        String columnName = null;
        // Returns null when there is no session or when asking the session throws any exception,
        // so callers must accept null.
        if (this.connection.hasSession()) {
            try {
                columnName = this.connection.session.getRowIdColumnName();
            }
            catch (Exception exception) {
                // no row id column available
            }
        }
        return columnName;
    }

    @Override
    public void describeColumns(ParameterRow parameterRow) throws SQLException {
        // Fills one ColumnInfo per parameter column from columnTypes and columnModes, so
        // executeQueryText() must have run first; index i also picks the table info from
        // resultData.schemaInfos.
        int count = this.columnTypes.length;
        for (int i = 0; i < count; ++i) {
            ColumnInfo columnInfo = new ColumnInfo();
            ColumnType columnType = this.columnTypes[i];
            int sqlType = columnType.getSqlType();
            columnInfo.typeName = columnType.getTypeName();
            columnInfo.setType(sqlType);
            columnInfo.mode = this.columnModes[i];
            columnInfo.tableInfo = this.resultData.schemaInfos[i];
            columnInfo.precision = columnType.getPrecision();
            columnInfo.scale = columnType.getScale();
            columnInfo.currency = columnType.getCurrency();
            columnInfo.isSigned = columnType.isSigned();
            int rawTypeId = columnType.getRawTypeId();
            // A raw type id other than -1 replaces the column type's own name with the name the
            // connection maps it to.
            if (rawTypeId != -1) {
                columnInfo.typeName = this.connection.typeNameOf(rawTypeId);
            }
            parameterRow.setColumnInfo(i, columnInfo);
        }
    }

    @Override
    public ColumnList buildResultMetaData(ColumnList columnList) throws SQLException {
        // With metadata mode 0 or no list to patch, a fresh list is built from the stored
        // descriptors in column order.
        if (this.metadataMode == 0 || columnList == null) {
            ColumnList newList = new ColumnList();
            PhoenixValue[] descriptors = this.columnDescriptors;
            int count = descriptors.length;
            for (int i = 0; i < count; ++i) {
                PhoenixValue descriptor = descriptors[i];
                newList.addColumn(descriptor);
            }
            return newList;
        }
        // Otherwise the given list is patched in place: only entries of type 12 get precision and
        // Java type from the current result's column types, list position i+1 matching array index
        // i.
        ResultCallback resultInfo = this.getCurrentResult().metaData;
        int count = columnList.count(1);
        for (int i = 0; i < count; ++i) {
            ColumnMetadata columnMetadata = columnList.getColumn(i + 1);
            if (columnMetadata.type != 12) continue;
            ColumnType columnType = resultInfo.columnTypes[i];
            columnMetadata.precision = columnType.getPrecision();
            columnMetadata.javaType = columnType.getJavaType();
        }
        return columnList;
    }

    private QueryResult getCurrentResult() {
        return this.currentResult;
    }

    private PhoenixValue[] buildColumnDescriptors(ResultCallback resultInfo) throws SQLException {
        // One PhoenixValue per result column: metadata comes from resultInfo and the value holder
        // is picked by SQL type code; callers store the array in columnDescriptors or, in
        // getWarnings(), turn it into a column list.
        int columnCount = resultInfo.getColumnCount();
        PhoenixValue[] descriptors = new PhoenixValue[columnCount];
        // Asks the JDBC DatabaseMetaData whether catalogs may appear in table definitions; when
        // not, every descriptor gets an empty catalog name.
        boolean catalogsSupported = this.owner.jdbcConnection.getMetaData().supportsCatalogsInTableDefinitions();
        for (int i = 0; i < columnCount; ++i) {
            ColumnType columnType = resultInfo.columnTypes[i];
            PhoenixValue phoenixValue = new PhoenixValue(columnType.getSqlType());
            phoenixValue.label = resultInfo.labels[i];
            phoenixValue.name = resultInfo.resultColumns[i].getTypeName();
            phoenixValue.tableName = resultInfo.resultColumns[i].getTableName();
            if (catalogsSupported) {
                phoenixValue.catalogName = resultInfo.resultColumns[i].getCatalogName();
            } else {
                phoenixValue.catalogName = "";
            }
            phoenixValue.schemaName = resultInfo.resultColumns[i].getSchemaName();
            // Type name precedence: an explicit name in resultInfo.typeNames, else the
            // connection's name for a raw type id other than -1, else the column type's own name.
            if (resultInfo.typeNames[i] == null) {
                int rawTypeId = columnType.getRawTypeId();
                if (rawTypeId != -1) {
                    phoenixValue.typeName = this.connection.typeNameOf(rawTypeId);
                } else {
                    phoenixValue.typeName = columnType.getTypeName();
                }
            } else {
                phoenixValue.typeName = resultInfo.typeNames[i];
            }
            phoenixValue.writable = resultInfo.resultColumns[i].isWritable();
            // isReadOnly is kept as the exact opposite of writable.
            phoenixValue.isReadOnly = !phoenixValue.writable;
            phoenixValue.isAutoIncrement = resultInfo.resultColumns[i].isAutoIncrement();
            phoenixValue.nullable = resultInfo.resultColumns[i].getNullable();
            phoenixValue.javaType = columnType.getJavaType();
            phoenixValue.precision = columnType.getPrecision();
            phoenixValue.scale = columnType.getScale();
            phoenixValue.isSigned = columnType.isSigned();
            phoenixValue.currency = columnType.getCurrency();
            // Display size is 4 when the column reports itself display-sized and 1 otherwise.
            phoenixValue.displaySize = resultInfo.resultColumns[i].isDisplaySized() ? 4 : 1;
            // Each group of type codes gets a fixed field index and its own value holder bound to
            // the JDBC connection; for example codes 6, 7 and 8 share field index 53 and a
            // DoubleValue that keeps the exact code, while the time groups also receive the column
            // scale.
            switch (phoenixValue.type) {
                case -15: 
                case -9: 
                case -1: 
                case 1: 
                case 12: {
                    phoenixValue.fieldIndex = 51;
                    phoenixValue.value = new SmallValue(this.connection.jdbcConnection);
                    break;
                }
                case -11: 
                case -4: 
                case -3: 
                case -2: {
                    phoenixValue.fieldIndex = 57;
                    phoenixValue.value = new BinaryValue(this.connection.jdbcConnection);
                    break;
                }
                case -7: {
                    phoenixValue.fieldIndex = 61;
                    phoenixValue.value = new BooleanValue(this.connection.jdbcConnection);
                    break;
                }
                case -6: 
                case 4: 
                case 5: {
                    phoenixValue.fieldIndex = 52;
                    phoenixValue.value = new IntegerValue(this.connection.jdbcConnection);
                    break;
                }
                case -5: {
                    phoenixValue.fieldIndex = 56;
                    phoenixValue.value = new LongValue(this.connection.jdbcConnection);
                    break;
                }
                case 2: 
                case 3: {
                    phoenixValue.fieldIndex = 55;
                    phoenixValue.value = new TextValue(this.connection.jdbcConnection);
                    break;
                }
                case 6: 
                case 7: 
                case 8: {
                    phoenixValue.fieldIndex = 53;
                    phoenixValue.value = new DoubleValue(this.connection.jdbcConnection, phoenixValue.type);
                    break;
                }
                case 16: {
                    phoenixValue.fieldIndex = 54;
                    phoenixValue.value = new FixedValue(this.connection.jdbcConnection);
                    break;
                }
                case 91: {
                    phoenixValue.fieldIndex = 58;
                    phoenixValue.value = new DateOnlyValue(this.connection.jdbcConnection);
                    break;
                }
                case 92: 
                case 94: 
                case 2013: {
                    phoenixValue.fieldIndex = 59;
                    phoenixValue.value = new TimeColumnValue(this.connection.jdbcConnection, phoenixValue.scale);
                    break;
                }
                case 93: 
                case 95: 
                case 2014: {
                    phoenixValue.fieldIndex = 60;
                    phoenixValue.value = new TimeValue(this.connection.jdbcConnection, phoenixValue.scale);
                    break;
                }
                default: {
                    // Any type code not listed ends the whole build with error 6033, so one such
                    // column fails the entire result.
                    throw this.connection.exceptions.newError(6033);
                }
            }
            // The binder is the very object used as value holder, so each holder class above must
            // also implement ValueSetter or this cast throws ClassCastException.
            phoenixValue.binder = (ValueSetter)((Object)phoenixValue.value);
            descriptors[i] = phoenixValue;
        }
        return descriptors;
    }

    @Override
    public void runFormattedQuery() throws SQLException {
        // Sends the formatted SQL through executeQueryText(), which records the result id and
        // column types that later execute calls depend on.
        this.executeQueryText(this.sqlText.getFormatted());
    }

    private void executeQueryText(String sql) throws SQLException {
        // Cleared first so a failed request leaves no earlier result behind.
        this.currentResult = null;
        QueryResult request = QueryResult.newQueryRequest();
        // The request carries maxRows and cursor type 1 for scrollable statements or 2 otherwise;
        // the other counters are sent as 0.
        request.configure(sql, this.maxRows, 0, 0, 0, 0, this.scrollable ? 1 : 2, null, null);
        try {
            this.currentResult = this.connection.session.execute(request);
            this.connection.flushWarnings(this.warningSink);
            // A type-2 response is an error result and becomes an SQLException here; failures
            // inside the session are wrapped by the catch below.
            if (this.currentResult.getType() == 2) {
                throw this.connection.resultError(this.currentResult);
            }
        }
        catch (SqlException sqlException) {
            throw this.connection.wrapError(sqlException);
        }
        // The result id, flags and query flags kept here are reused by every later execute() and
        // batch request.
        this.resultId = this.currentResult.getResultId();
        this.resultStatus = this.currentResult.getFlags();
        this.resultMetadata = this.currentResult.metaData;
        // Descriptors are built only when the response carries result metadata; otherwise earlier
        // descriptors stay.
        if (this.resultMetadata != null) {
            this.columnDescriptors = this.buildColumnDescriptors(this.resultMetadata);
        }
        this.resultData = this.currentResult.parameterMetaData;
        // Error detail kind 7 makes the parameter columns' getTypeName() values available as
        // labels for named parameter lookup.
        if (this.currentResult.getErrorDetail() != null && this.currentResult.getErrorDetail().getErrorKind() == 7) {
            this.setColumnNames(this.resultData.resultColumns);
        }
        // These types and modes come from the parameter metadata, not the result metadata;
        // extractRowParameters() and describeColumns() index them by parameter position.
        this.columnTypes = this.resultData.getColumnTypes();
        this.columnModes = this.resultData.columnModes;
        this.queryFlags = this.currentResult.queryFlags;
        int columnCount = this.resultData.getColumnCount();
        this.columnSizes = new long[columnCount];
        // hasLobColumns is only ever set, to true at the first LOB column; a later query without
        // LOBs does not clear it.
        for (int i = 0; i < columnCount; ++i) {
            if (!this.columnTypes[i].isLob()) continue;
            this.hasLobColumns = true;
            break;
        }
    }

    private void setColumnNames(ResultColumn[] resultColumns) {
        // A null array leaves earlier labels in place; otherwise the labels are replaced by each
        // column's getTypeName() in order.
        if (resultColumns != null) {
            int count = resultColumns.length;
            this.columnLabels = new String[count];
            for (int i = 0; i < count; ++i) {
                this.columnLabels[i] = resultColumns[i].getTypeName();
            }
        }
    }

    @Override
    public boolean supportsBatchUpdates() {
        return true;
    }

    @Override
    public void executeBatchStatements() throws SQLException, BatchUpdateException {
        // Batch mode 1, taken from the options in applyOptions(), rejects batches with error 6053.
        if (this.batchMode == 1) {
            throw this.connection.exceptions.newError(6053);
        }
        // No parameter rows gives an empty count array; every row starts at -2 until the server
        // reports a count for it.
        int rowCount = this.paramRows == null ? 0 : this.paramRows.size();
        this.batchUpdateCounts = new int[rowCount];
        for (int i = 0; i < rowCount; ++i) {
            this.batchUpdateCounts[i] = -2;
        }
        // The batch request is built once from the parameter types and resultId, then reused and
        // emptied after each run.
        if (this.batchResult == null) {
            this.batchResult = QueryResult.newPreparedRequest(this.columnTypes, this.resultId);
        }
        this.batchResult.startBatch();
        // Rows are converted by extractRowParameters() and added in order, so returned count i
        // belongs to row i.
        for (int i = 0; i < rowCount; ++i) {
            Object[] rowValues = this.extractRowParameters(i);
            this.batchResult.addRow(rowValues);
        }
        this.batchResult.getBatch().getSize();
        try {
            // The finally block gathers warnings and errors from the response chain and clears the
            // batch rows even when the session call throws.
            this.currentResult = this.connection.session.execute(this.batchResult);
        }
        catch (SqlException sqlException) {
            throw this.connection.wrapError(sqlException);
        }
        finally {
            this.collectWarnings();
            this.batchResult.getBatch().clear();
        }
        // An error on the head result fails the whole batch with a single exception.
        if (this.currentResult.isError()) {
            throw this.connection.resultError(this.currentResult);
        }
        // Each returned row holds its update count in position 0; counts beyond the number of
        // parameter rows land only in the local array.
        ParameterBatch resultBatch = this.currentResult.getBatch();
        int[] updateCounts = new int[resultBatch.getSize()];
        int failedCount = 0;
        for (int i = 0; i < updateCounts.length; ++i) {
            updateCounts[i] = (Integer)resultBatch.nextParams()[0];
            if (i < this.batchUpdateCounts.length) {
                this.batchUpdateCounts[i] = updateCounts[i];
            }
            // Rows with count -3, JDBC's failed-execution value, are counted as failures.
            if (updateCounts[i] != -3) continue;
            ++failedCount;
        }
        if (failedCount > 0) {
            // Without any collected error entry the exception carries the server's count array but
            // no message.
            if (this.firstBatchError == null) {
                throw new BatchUpdateException(updateCounts);
            }
            ArrayList<QueryResult> errors = new ArrayList<QueryResult>();
            errors.add(this.firstBatchError);
            QueryResult errorResult = this.firstBatchError;
            // Follows the error chain that collectWarnings() built from firstBatchError, keeping
            // the server's order.
            while (errorResult.getNext() != null) {
                errorResult = errorResult.advance();
                errors.add(errorResult);
            }
            // For errors e0, e1, e2: e2 becomes the first SQLException, e1's exception links to
            // it, and the BatchUpdateException for e0 links to e1, so getNextException() yields
            // them in server order. The loop ends only by throwing, which the non-empty list
            // guarantees.
            int index = errors.size();
            SQLException chained = null;
            // chain the errors from last to first; the first one becomes the BatchUpdateException
            while (true) {
                QueryResult error = errors.get(--index);
                if (index == 0) {
                    String errorText = error.getErrorText();
                    String message = this.connection.exceptions.getMessageBundle().formatMessage(6001, new String[]{errorText}, true);
                    String sqlState = error.getSqlState();
                    int errorCode = error.getErrorCode();
                    // This exception carries batchUpdateCounts, sized to the parameter rows,
                    // whereas the no-message case above carries the server's array.
                    BatchUpdateException batchUpdateException = new BatchUpdateException(message, sqlState, errorCode, this.batchUpdateCounts);
                    if (chained != null) {
                        batchUpdateException.setNextException(chained);
                    }
                    throw batchUpdateException;
                }
                SQLException next = this.connection.resultError(error);
                if (chained != null) {
                    next.setNextException(chained);
                }
                chained = next;
            }
        }
    }

    void collectWarnings() throws SQLException {
        // Both are reset first so entries from an earlier response never survive; with no current
        // result there is nothing to walk.
        this.lastResult = null;
        this.firstBatchError = null;
        if (this.currentResult == null) {
            return;
        }
        QueryResult queryResult = this.currentResult;
        // Walks every entry after the head: type 19 becomes a warning built from message 6001 and
        // the entry's text, SQL state and code; type 2 joins firstBatchError; type 20 replaces
        // lastResult so the last one wins; type 3 is appended to the head; other types are
        // ignored.
        while (queryResult.getNext() != null) {
            if ((queryResult = queryResult.advance()).getType() == 19) {
                String[] arguments = new String[]{queryResult.getErrorText()};
                String sqlState = queryResult.getSqlState();
                int errorCode = queryResult.getErrorCode();
                this.warningSink.addWarning(6001, arguments, sqlState, errorCode);
                continue;
            }
            if (queryResult.getType() == 2) {
                if (this.firstBatchError != null) {
                    this.firstBatchError.append(queryResult);
                    continue;
                }
                this.firstBatchError = queryResult;
                continue;
            }
            if (queryResult.getType() == 20) {
                this.lastResult = queryResult;
                continue;
            }
            if (queryResult.getType() != 3) continue;
            this.currentResult.append(queryResult);
        }
    }

    @Override
    public int[] getUpdateCounts() {
        // Returns the array from the last executeBatchStatements() call, or null before any batch;
        // the field itself is returned.
        return this.batchUpdateCounts;
    }

    @Override
    public void applyOptions(QueryOptions queryOptions) throws SQLException {
        // Batch mode 1 with a non-zero connection fetch size asks for cursor mode 1, unless the
        // resolved schema starts with INFORMATION_SCHEMA; every other case uses cursor mode 0,
        // which execute() copies onto each request.
        super.applyOptions(queryOptions);
        this.batchMode = queryOptions.getType();
        if (this.batchMode == 1 && this.connection.getFetchSize() != 0) {
            String schema = queryOptions.resolveSchema(this.connection.jdbcConnection);
            this.cursorMode = 1;
            if (schema != null && schema.startsWith("INFORMATION_SCHEMA")) {
                this.cursorMode = 0;
            }
        } else {
            this.cursorMode = 0;
        }
    }

    @Override
    public void execute() throws SQLException {
        // Cleared first so the finally block sees no earlier result if the request fails.
        this.currentResult = null;
        int fetchSize = this.connection.getFetchSize();
        // A non-zero resultId means executeQueryText() has run, so the first parameter row is sent
        // against it with the stored query flags; otherwise the formatted SQL text is sent
        // directly.
        QueryResult request = this.resultId != 0L ? QueryResult.newPreparedRequest(this.columnTypes, this.resultId) : QueryResult.newStatementRequest();
        if (this.resultId != 0L) {
            request.configure(this.extractRowParameters(0), this.maxRows, fetchSize, this.queryFlags, 0);
        } else {
            request.configure(this.sqlText.getFormatted(), this.maxRows, fetchSize, 0, 0, 0, this.scrollable ? 1 : 2, null, null);
        }
        request.cursorMode = this.cursorMode;
        try {
            this.currentResult = this.connection.session.execute(request);
            // A query loaded on a separate thread answers with its first block of rows (resultKind 1
            // while more follow): the rows of the blocks that follow are fetched and added to it.
            QueryResult block = this.currentResult;
            while (block.resultKind == 1) {
                // Each follow-up fetch passes the first block's metadata so later blocks are read
                // with the same columns; the loop stops at the first block whose kind is not 1.
                block = this.connection.session.fetchResult(block.getSequence(), fetchSize, this.currentResult.metaData);
                ParameterBatch rows = block.getNavigator();
                while (rows.next()) {
                    this.currentResult.getNavigator().add(rows.getCurrentRow());
                }
            }
        }
        catch (SqlException sqlException) {
            throw this.connection.wrapError(sqlException);
        }
        finally {
            // Runs even when the session throws, so warnings reach the sink and error and trailing
            // entries are recorded before the exception propagates.
            this.collectWarnings();
        }
        // Mode 2 is an error response; mode 43 carries output parameters, which are copied into
        // the first parameter row before moving on to the following result, if any.
        if (this.currentResult.mode == 2) {
            throw this.connection.resultError(this.currentResult);
        }
        if (this.currentResult.mode == 43) {
            this.setOutParameterValues();
            QueryResult nextResult = this.currentResult.getNext();
            if (nextResult != null) {
                this.currentResult = nextResult;
                this.resultMetadata = this.currentResult.metaData;
                // Descriptors are rebuilt for the following result only when it has rows and
                // metadata and a result id is held; the check below covers the other cases.
                if (this.currentResult.hasResultSet() && this.resultMetadata != null && this.resultId != 0L) {
                    this.columnDescriptors = this.buildColumnDescriptors(this.resultMetadata);
                }
            }
        }
        // With a result id, descriptors built by executeQueryText() are reused; without one, or
        // without descriptors, they are built from the current result's metadata.
        if (this.currentResult.hasResultSet()) {
            this.moreResultsState = 2;
            if (this.resultId == 0L || this.columnDescriptors == null) {
                this.columnDescriptors = this.buildColumnDescriptors(this.currentResult.metaData);
            }
        } else {
            this.moreResultsState = 3;
        }
    }

    private Object[] extractRowParameters(int rowIndex) throws SQLException {
        Object value;
        // Returns one value per parameter column for row rowIndex; a missing or null parameter
        // leaves its slot null.
        int columnCount = this.columnTypes.length;
        Object[] values = new Object[columnCount];
        ParameterRow parameterRow = this.paramRows.get(rowIndex);
        for (int i = 0; i < columnCount; ++i) {
            ParameterValue parameterValue = parameterRow.getParameter(i + 1);
            if (parameterValue == null || parameterValue.isNull()) continue;
            int target = i;
            String name = parameterValue.name;
            // named parameters are matched against the upper-cased column labels
            if (name != null && name.length() > 0 && this.columnLabels != null && this.columnLabels.length > 0) {
                // Only the parameter name is upper-cased, so a label must already be upper case to
                // match; an unmatched name fails with error 9992, and if two parameters resolve to
                // one column the later one wins.
                target = -1;
                for (int j = 0; j < this.columnLabels.length; ++j) {
                    if (!name.toUpperCase().equals(this.columnLabels[j])) continue;
                    target = j;
                    break;
                }
                if (target == -1) {
                    throw this.connection.wrapError((SqlException)PhoenixErrorFactory.createErrorWithArgs(9992, new Object[]{name}));
                }
            }
            // The conversion follows the target column's type code, not the parameter's own type,
            // so each value is coerced to what the column expects.
            switch (this.columnTypes[target].jdbcType) {
                case -1: 
                case 1: 
                case 12: {
                    String text;
                    // Data of type 18 is read as ClobData in full, up to Integer.MAX_VALUE
                    // characters; other values go through getString with the same limit.
                    if (parameterValue.getType() == 18) {
                        text = ((ClobData)parameterValue.getData()).getString(Integer.MAX_VALUE, this.connection.exceptions, (Boolean)false);
                    } else {
                        text = parameterValue.getString(Integer.MAX_VALUE, this.connection.exceptions);
                    }
                    value = MapKeys.getString(text);
                    break;
                }
                case -7: 
                case 14: 
                case 15: {
                    // A Boolean object is passed as Boolean; anything else is read as bytes and
                    // wrapped in a ByteArrayValue.
                    if (parameterValue.getObject() instanceof Boolean) {
                        value = parameterValue.getBoolean(this.connection.exceptions);
                        break;
                    }
                    byte[] bytes = parameterValue.getBytes(Integer.MAX_VALUE, this.connection.exceptions);
                    value = new ByteArrayValue(bytes, true);
                    break;
                }
                case -6: 
                case 4: 
                case 5: {
                    value = ValueConverter.internInteger(parameterValue.getInt(this.connection.exceptions));
                    break;
                }
                case 25: {
                    value = ValueConverter.internLong(parameterValue.getLong(this.connection.exceptions));
                    break;
                }
                case -4: 
                case 60: 
                case 61: {
                    byte[] bytes = parameterValue.getBytes(Integer.MAX_VALUE, this.connection.exceptions);
                    value = new ByteArrayValue(bytes, true);
                    break;
                }
                case 2: 
                case 3: {
                    value = MapKeys.fromBigDecimal(parameterValue.getBigDecimal(this.connection.exceptions));
                    break;
                }
                case 6: 
                case 7: 
                case 8: {
                    // The double travels as its IEEE 754 bit pattern from Double.doubleToLongBits,
                    // so negative zero keeps its sign bit.
                    value = MapKeys.fromDoubleBits(Double.doubleToLongBits(parameterValue.getDouble(this.connection.exceptions)));
                    break;
                }
                case 16: {
                    value = MapKeys.fromBoolean(parameterValue.getBoolean(this.connection.exceptions));
                    break;
                }
                case 91: {
                    BaseData baseData = parameterValue.getData();
                    int dataType = baseData.getType();
                    // Type-11 data from getSqlDate() is shifted by the calendar zone's offset and
                    // then split; for example localMillis 3,600,250 gives 3,600 seconds and
                    // 250,000,000 nanoseconds.
                    if (dataType == 11) {
                        long time = baseData.getSqlDate().getTime();
                        // shift to local time before splitting into seconds and nanos
                        long localMillis = time + this.calendar.getTimeZone().getOffset(time);
                        int nanos = (int)(localMillis % 1000L) * 1000000;
                        if (nanos < 0) {
                            nanos += 1000000000;
                        }
                        value = new EpochTimestamp(localMillis / 1000L, nanos, 0);
                        break;
                    }
                    if (dataType == 13) {
                        DateTimeValue dateTimeValue = parameterValue.getDateTimeValue(this.connection.exceptions);
                        value = DateTimeText.dateFromMillis(dateTimeValue.getMillis(), this.calendar);
                        break;
                    }
                    // Type-10 data is read as text and parsed to epoch milliseconds; a parse
                    // failure is wrapped as an SQLException.
                    if (dataType == 10) {
                        try {
                            String text = baseData.getString(-1, this.connection.exceptions);
                            long millis = SqlFormat.parseMillis(text);
                            value = new EpochTimestamp(millis);
                            break;
                        }
                        catch (SqlException sqlException) {
                            throw this.connection.wrapError(sqlException);
                        }
                    }
                    // Other data goes through getDate with the calendar and keeps whole seconds
                    // only, dropping the milliseconds, with offset 0.
                    long time = parameterValue.getDate(this.calendar, this.connection.exceptions).getTime();
                    value = new EpochTimestamp(time / 1000L, 0, 0);
                    break;
                }
                case 93: 
                case 95: {
                    BaseData baseData = parameterValue.getData();
                    // Data of type 12 or 11 keeps whole seconds only, and its offset is the
                    // calendar zone's offset at that instant in seconds, e.g. 3,600,000 ms becomes
                    // 3,600.
                    if (baseData.getType() == 12) {
                        long time = baseData.getSqlTime().getTime();
                        int offset = this.calendar.getTimeZone().getOffset(time);
                        value = new EpochTimestamp(time / 1000L, 0, offset / 1000);
                        break;
                    }
                    if (baseData.getType() == 11) {
                        long time = baseData.getSqlDate().getTime();
                        int offset = this.calendar.getTimeZone().getOffset(time);
                        value = new EpochTimestamp(time / 1000L, 0, offset / 1000);
                        break;
                    }
                    DateTimeValue dateTimeValue = parameterValue.getDateTimeValue(this.connection.exceptions);
                    long millis = dateTimeValue.getMillis();
                    int nanos = dateTimeValue.getNanos();
                    int offsetSeconds = this.calendar.getTimeZone().getOffset(millis) / 1000;
                    long seconds = millis / 1000L;
                    // Integer division truncates toward zero, so a negative time with a fraction
                    // is stepped down one second: millis -1,500 gives -1 and then -2 seconds, the
                    // floor.
                    if (seconds < 0L && millis % 1000L != 0L) {
                        --seconds;
                    }
                    value = new EpochTimestamp(seconds, nanos, offsetSeconds);
                    break;
                }
                case 92: {
                    long time;
                    int nanos;
                    BaseData baseData = parameterValue.getData();
                    int dataType = baseData.getType();
                    // Type-12 data keeps its millisecond fraction as nanoseconds, e.g. 45,296,789
                    // ms gives 789,000,000 ns; data of other types except 13 is read through
                    // getTime the same way.
                    if (dataType == 12) {
                        time = baseData.getSqlTime().getTime();
                        nanos = (int)(time % 1000L * 1000000L);
                    } else if (parameterValue.isNull() || dataType != 13) {
                        time = parameterValue.getTime(this.connection.exceptions).getTime();
                        nanos = (int)(time % 1000L * 1000000L);
                    } else {
                        // For type 13 only hour, minute and second are read in the calendar's zone
                        // and set on a cleared calendar, which drops the date; nanos come from the
                        // value itself.
                        DateTimeValue dateTimeValue = baseData.getDateTimeValue();
                        this.calendar.setTimeInMillis(dateTimeValue.getMillis());
                        int hour = this.calendar.get(11);
                        int minute = this.calendar.get(12);
                        int second = this.calendar.get(13);
                        this.calendar.clear();
                        this.calendar.set(11, hour);
                        this.calendar.set(12, minute);
                        this.calendar.set(13, second);
                        time = this.calendar.getTimeInMillis();
                        nanos = dateTimeValue.getNanos();
                    }
                    // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so
                    // 12:34:56 gives 45,296 seconds of day; this also moves the calendar's time.
                    this.calendar.setTimeInMillis(time);
                    int secondsOfDay = this.calendar.get(11) * 3600 + this.calendar.get(12) * 60 + this.calendar.get(13);
                    value = new SecondsAndNanos(secondsOfDay, nanos, 0);
                    break;
                }
                default: {
                    // Other type codes pass the parameter's object unchanged.
                    value = parameterValue.getObject();
                }
            }
            values[target] = value;
        }
        return values;
    }

    @Override
    public void fillResultSet(BaseResultSet baseResultSet) throws SQLException {
        ((PhoenixResultSet)baseResultSet).init(this.currentResult, this.currentResult.metaData, this.columnDescriptors);
    }

    @Override
    public BaseResultSet createResultSet() throws SQLException {
        PhoenixResultSet phoenixResultSet = new PhoenixResultSet(this.connection.jdbcConnection);
        phoenixResultSet.init(this.currentResult, this.currentResult.metaData, this.columnDescriptors);
        return phoenixResultSet;
    }

    @Override
    public int getMoreResultsState() throws SQLException {
        // Returns the state left by execute() once, then 1 until the next execute().
        int state = this.moreResultsState;
        this.moreResultsState = 1;
        return state;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        // A count is returned only for a current result without a result set; otherwise -1.
        if (this.currentResult != null && !this.currentResult.hasResultSet()) {
            return this.currentResult.getUpdateCount();
        }
        return -1;
    }

    @Override
    public ColumnList getWarnings() throws SQLException {
        // Built once from the trailing result's metadata and then cached; close() is the only
        // place that clears the cache.
        if (this.cachedWarnings == null && this.lastResult != null) {
            PhoenixValue[] descriptors = this.buildColumnDescriptors(this.lastResult.metaData);
            ColumnList columnList = new ColumnList();
            int count = descriptors.length;
            for (int i = 0; i < count; ++i) {
                PhoenixValue descriptor = descriptors[i];
                columnList.addColumn(descriptor);
            }
            this.cachedWarnings = columnList;
        }
        return this.cachedWarnings;
    }

    @Override
    public BaseResultSet getArrayResult() throws SQLException {
        // Only scrollable statements with a trailing result get rows: each cell is converted by
        // the connection with the default targets into a rows-by-columns array kept in cachedRows;
        // otherwise null.
        if (this.scrollable && this.lastResult != null) {
            int columnCount = this.lastResult.metaData.getColumnCount();
            ParameterBatch rows = this.lastResult.getNavigator();
            this.cachedRows = new BaseData[rows.getSize()][columnCount];
            int rowIndex = 0;
            while (rows.next()) {
                Object[] row = rows.getCurrentRow();
                for (int i = 0; i < columnCount; ++i) {
                    Object cell = row[i];
                    this.cachedRows[rowIndex][i] = this.connection.convertValue(cell, ConversionTargets.DEFAULT);
                }
                ++rowIndex;
            }
            return new ArrayResult(this.cachedRows);
        }
        return null;
    }

    private boolean columnNamesChanged(String[] columnNames) {
        // Two null arrays count as unchanged and exactly one null as changed; otherwise lengths
        // and then each element are compared with equals.
        if (this.cachedColumnNames == null && columnNames == null) {
            return false;
        }
        if (this.cachedColumnNames == null && columnNames != null) {
            return true;
        }
        if (this.cachedColumnNames != null && columnNames == null) {
            return true;
        }
        if (this.cachedColumnNames.length != columnNames.length) {
            return true;
        }
        int count = this.cachedColumnNames.length;
        for (int i = 0; i < count; ++i) {
            if (this.cachedColumnNames[i].equals(columnNames[i])) continue;
            return true;
        }
        return false;
    }

    @Override
    public void setOutParameterValues() throws SQLException {
        // Only a mode-43 result carries output values; they go into the first parameter row,
        // output i to parameter i+1 or, for a named parameter, to its label position.
        if (this.currentResult != null && this.currentResult.mode == 43) {
            Object[] outputValues = this.currentResult.getOutputParams();
            int count = outputValues == null ? 0 : outputValues.length;
            if (count > 0 && this.paramRows != null) {
                ParameterRow parameterRow = this.paramRows.get(0);
                for (int i = 0; i < count; ++i) {
                    int target = i;
                    ParameterValue parameterValue = parameterRow.findParameter(i + 1);
                    // A parameter absent at that position is skipped and its output value is left
                    // unused.
                    if (parameterValue == null) continue;
                    String name = parameterValue.name;
                    if (name != null && name.length() > 0 && this.columnLabels != null && this.columnLabels.length > 0) {
                        target = -1;
                        for (int j = 0; j < this.columnLabels.length; ++j) {
                            if (!name.toUpperCase().equals(this.columnLabels[j])) continue;
                            target = j;
                            break;
                        }
                        if (target == -1) {
                            throw this.connection.wrapError((SqlException)PhoenixErrorFactory.createErrorWithArgs(9992, new Object[]{name}));
                        }
                    }
                    // A null output clears the parameter while keeping its declared sqlType.
                    if (null == outputValues[target]) {
                        parameterValue.setObject(parameterValue.sqlType, null);
                        continue;
                    }
                    // The conversion follows the parameter's declared sqlType and the casts assume
                    // the server returned the matching Java class; integers narrow with Java's
                    // wrap-around, e.g. 300 becomes byte 44.
                    switch (parameterValue.sqlType) {
                        case -9: 
                        case -8: 
                        case -1: 
                        case 1: 
                        case 12: {
                            parameterValue.setString((String)outputValues[target]);
                            break;
                        }
                        case -7: 
                        case -4: 
                        case 14: 
                        case 15: 
                        case 60: 
                        case 61: {
                            Object output = outputValues[target];
                            if (output instanceof ByteArrayValue) {
                                parameterValue.setBytes(((ByteArrayValue)output).getBytes());
                                break;
                            }
                            parameterValue.setBytes((byte[])output);
                            break;
                        }
                        case -6: {
                            parameterValue.setByte(((Integer)outputValues[target]).byteValue());
                            break;
                        }
                        case 5: {
                            parameterValue.setShort(((Integer)outputValues[target]).shortValue());
                            break;
                        }
                        case 6: {
                            parameterValue.setFloat(((Double)outputValues[target]).floatValue());
                            break;
                        }
                        case 7: 
                        case 8: {
                            parameterValue.setDouble((Double)outputValues[target]);
                            break;
                        }
                        case -5: 
                        case 25: {
                            parameterValue.setLong((Long)outputValues[target]);
                            break;
                        }
                        case 2: 
                        case 3: {
                            parameterValue.setBigDecimal((BigDecimal)outputValues[target]);
                            break;
                        }
                        case 16: {
                            parameterValue.setBoolean((Boolean)outputValues[target]);
                            break;
                        }
                        case 91: {
                            // Whole seconds become milliseconds and the zone offset is subtracted,
                            // mirroring the shift applied to date input; 86,400 seconds and
                            // 250,000,000 nanos give 86,400,250 ms, and at a +1 hour offset the
                            // Date holds 82,800,250.
                            EpochTimestamp timestampValue = (EpochTimestamp)outputValues[target];
                            long millis = timestampValue.getSeconds() * 1000L;
                            int extraMillis = timestampValue.getNanos() / 1000000;
                            if (millis >= 0L) {
                                millis += (long)extraMillis;
                            } else if (extraMillis > 0) {
                                millis += (long)(extraMillis - 1000);
                            }
                            int offset = this.calendar.getTimeZone().getOffset(millis);
                            parameterValue.setObject(11, new Date(millis - (long)offset));
                            break;
                        }
                        case 92: 
                        case 94: {
                            // Time outputs use the same arithmetic, starting from the seconds and
                            // nanoseconds held in SecondsAndNanos.
                            SecondsAndNanos timeValue = (SecondsAndNanos)outputValues[target];
                            long millis = timeValue.getSeconds() * 1000L;
                            int extraMillis = timeValue.getNanos() / 1000000;
                            if (millis >= 0L) {
                                millis += (long)extraMillis;
                            } else if (extraMillis > 0) {
                                millis += (long)(extraMillis - 1000);
                            }
                            int offset = this.calendar.getTimeZone().getOffset(millis);
                            parameterValue.setObject(12, new Time(millis - (long)offset));
                            break;
                        }
                        case 93: 
                        case 95: {
                            // Timestamps are not shifted by the zone offset; setNanos replaces the
                            // fractional second with the output's full nanosecond value.
                            EpochTimestamp timestampValue = (EpochTimestamp)outputValues[target];
                            long millis = timestampValue.getSeconds() * 1000L;
                            Timestamp timestamp = new Timestamp(millis);
                            timestamp.setNanos(timestampValue.getNanos());
                            parameterValue.setObject(13, timestamp);
                            break;
                        }
                        default: {
                            // Unlisted types store the output object as returned.
                            parameterValue.setObject(parameterValue.sqlType, outputValues[target]);
                        }
                    }
                }
            }
        }
    }

    @Override
    public DatabaseMetaInfo getDatabaseMetaInfo() {
        // Delegates to the connection, which close() has set to null.
        return this.connection.getMetaInfo();
    }
}
