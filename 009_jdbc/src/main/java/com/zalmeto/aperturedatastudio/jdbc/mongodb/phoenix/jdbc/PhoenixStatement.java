package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ParamValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.RowDescription;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.TextValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataFormat;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ResultSetReturn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ArrayResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ColumnValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ParameterBinding;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.SqlStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DateTimeUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.DateConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ValueHolder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValueMapper;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A statement implementation on Phoenix.
 */
public class PhoenixStatement extends BaseStatement {
    /** cvs id */
    static String footprint = "$Revision$";

    static final int STATE_OPEN = 1;

    static final int STATE_BATCH = 2;

    /** connection */
    private BasePhoenixConnection connection;

    /** closed state */
    private boolean isClosed;

    /**
     * current query result, used for processing result sets and updated counts.
     * This variable is updated on each execute request.
     */
    protected QueryResult currentResult;

    /** batch result holder */
    protected QueryResult batchResult;

    /** results of last batch execution */
    private int[] updateCounts;

    /** result state */
    private int resultState = 0;

    /** query cursor id, used for batched updates */
    protected long cursorId;

    /** row limit */
    int rowLimit;

    /** result metadata */
    ResultDescriptor resultMetadata;

    ResultDescriptor rowMetadata;

    /** column types */
    SqlTypes[] columnTypes;

    /** nullability */
    byte[] nullability;

    /** column lengths */
    long[] columnLengths;

    /** lob columns present */
    boolean hasLobColumns;

    /** update flag */
    int updateFlag;

    /** fetch mode */
    int fetchMode;

    /** warnings flag */
    protected boolean hasWarnings;

    /** first result */
    protected QueryResult firstResult;

    /** last result */
    protected QueryResult lastResult;

    /** last column names */
    private String[] lastColumnNames;

    /** result set type */
    private int resultSetType;

    /** output parameter data */
    private QueryResult outputResult;

    /** output parameter meta data */
    private RowDescription outputDescription;

    /** array of result rows if this statement is scrollable */
    private DataValue[][] resultRows = null;

    /** column information in base JDBC API format */
    ResultColumn[] columns;

    /** column names, if present */
    private String[] columnNames;

    /**
     * contains the first error result of the last execution or
     * <code>null</code> if no error occurred
     */
    QueryResult batchFailure;

    /** calendar */
    private Calendar calendar;

    /**
     * Constructor.
     *
     * @param connection owner connection
     */
    PhoenixStatement(BasePhoenixConnection connection) {
        // set connection and local environment
        this.connection = connection;
        calendar = connection.getCalendar();
    }

    @Override
    public void close() throws SQLException {

        // return if already closed
        if (isClosed) {

            return;
        }

        // close remote cursor
        SQLException closeError = null;

        if (cursorId != 0) {
            try {
                closeRemoteCursor();
            } catch (SQLException exc) {
                closeError = exc;
            }
        }

        // clear references and mark this statement as closed
        batchResult = null;
        currentResult = null;
        connection = null;
        columnTypes = null;
        nullability = null;
        lastColumnNames = null;
        lastResult = null;
        firstResult = null;
        outputResult = null;
        outputDescription = null;
        resultRows = null;
        isClosed = true;

        // throw close error
        if (closeError != null) {
            throw closeError;
        }
    }

    /**
     * Tries to close remote cursor, if a cursor exists for this statement.
     *
     * @throws SQLException on invalid states
     */
    void closeRemoteCursor() throws SQLException {

        // skip if there is no cursor
        if (cursorId == 0) {

            return;
        }

        try {

            // close remote cursor, unless the connection is already closed
            if (!connection.isClosed) {

                try {
                    connection.remote.execute(QueryResult.forCursor(cursorId));
                    connection.addWarnings(warnings);
                } catch (SqlException e) {

                    // clear cursor reference
                    cursorId = 0;

                    // pass on exception
                    throw connection.wrapException(e);
                }
            }
        } finally {

            // clear cursor id
            cursorId = 0;
        }
    }

    @Override
    public String getRowIdColumnName() {
        String name = null;
        if (connection.supportsRowId()) {
            try {
                name = connection.remote.getRowIdColumnName();
            } catch (Exception ex) {
                // ignore
            }
        }
        return name;
    }

    /**
     * Fills the passed binding with column information of the statement's
     * parameters.
     *
     * @param binding parameter binding
     */
    @Override
    public void describeParameters(ParameterBinding binding) throws SQLException {

        // add column metadata
        int length = columnTypes.length;

        for (int i = 0; i < length; i++) {

            // create column metadata
            ColumnInfo info = new ColumnInfo();
            SqlTypes sqlType = columnTypes[i];
            int jdbcType = sqlType.getJdbcTypeCode();

            // set common metadata
            info.typeName = sqlType.getTypeName();
            info.setType(jdbcType);
            info.nullable = nullability[i];
            info.label = rowMetadata.labels[i];
            info.precision = sqlType.getJDBCPrecision();
            info.scale = sqlType.getJDBCScale();
            info.writable = sqlType.isWritable();
            info.signed = sqlType.isSigned();

            // set native type name
            int nativeTypeId = sqlType.getNativeTypeId();

            if (nativeTypeId != -1) {
                info.typeName = connection.getNativeTypeName(nativeTypeId);
            }

            // add column information
            binding.setColumnInfo(i, info);
        }
    }

    /**
     * Returns a row descriptor for this statement. A row descriptor contains
     * information about columns in a result set.
     *
     * @return row descriptor
     */
    @Override
    public RowDescription fillDescription(RowDescription desc) throws SQLException {

        // build a new description if no describe mode is set or none is given,
        // otherwise update the passed description

        if (describeMode == 0 || desc == null) {

            // create new descriptor
            desc = new RowDescription();

            // copy column meta data
            for (ResultColumn column : columns) {
                desc.addColumn(column);
            }
        } else {

            // get current result
            ResultDescriptor descriptor = getCurrentResult().descriptor;

            // get number of columns
            int count = desc.getColumnCount(1);

            // scan columns and update precision and length of VARCHAR columns
            // based on the current result
            for (int i = 0; i < count; i++) {

                // get parameter information
                ParamValue param = desc.getColumn(i + 1);

                if (param.sqlType == Types.VARCHAR) {

                    // get native type
                    SqlTypes sqlType = descriptor.types[i];

                    // set precision and length
                    param.precision = sqlType.getJDBCPrecision();
                    param.displaySize = sqlType.getDisplaySize();
                }
            }
        }

        // return descriptor
        return desc;
    }

    /**
     * Returns the current result for querying information.
     *
     * @return current result
     */
    private QueryResult getCurrentResult() {

        // return current result
        return currentResult;
    }

    /**
     * Builds an array of ResultColumn at runtime from element of a
     * ResultDescriptor.
     *
     * @return array of column informations
     * @throws SQLException if column types are not supported
     */
    private ResultColumn[] buildColumns(ResultDescriptor descriptor) throws SQLException {
        ResultColumn[] built;
        int i;
        int columnCount;
        SqlTypes sqlType;
        ResultColumn column;
        int nativeTypeId;
        boolean supportsCatalogs;

        // get descriptor length
        columnCount = descriptor.getColumnCount();

        // create column array
        built = new ResultColumn[columnCount];

        supportsCatalogs = sessionHolder.baseConnection.getMetaData().supportsCatalogsInTableDefinitions();

        for (i = 0; i < columnCount; i++) {

            // get sql type
            sqlType = descriptor.types[i];

            // create result column
            column = new ResultColumn(sqlType.getJdbcTypeCode());
            // copy identifier names
            column.tableName = descriptor.tableNames[i];
            column.name = descriptor.holders[i].getName();
            column.schemaName = descriptor.holders[i].getSchema();

            if (supportsCatalogs) {
                column.catalogName = descriptor.holders[i].getCatalog();
            } else {
                column.catalogName = "";
            }

            column.columnLabel = descriptor.holders[i].getLabel();

            // copy type name
            if (descriptor.typeNames[i] == null) {

                // set native type name
                nativeTypeId = sqlType.getNativeTypeId();

                // set type name
                if (nativeTypeId != -1) {
                    column.typeName = connection.getNativeTypeName(nativeTypeId);
                } else {
                    // use generic name
                    column.typeName = sqlType.getTypeName();
                }
            } else {

                // copy name
                column.typeName = descriptor.typeNames[i];
            }

            // copy attributes
            column.autoIncrement = descriptor.holders[i].isAutoIncrement();
            column.writable = !column.autoIncrement;
            column.searchable = descriptor.holders[i].isSearchable();
            column.readOnly = descriptor.holders[i].isReadOnly();

            // set remaining attributes
            column.displaySize = sqlType.getDisplaySize();
            column.precision = sqlType.getJDBCPrecision();
            column.scale = sqlType.getJDBCScale();
            column.signedFlag = sqlType.isSigned();
            column.caseSensitive = sqlType.hasCaseSensitivity() ?
                    sqlType.getCaseSensitivity().isCaseSensitive() : false;
            column.nullability = descriptor.holders[i].isNullable() ? 4 : 1;

            // setup accessor
            switch (column.sqlType) {

                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    column.typeId = 51;
                    column.accessor = new StringType(connection.baseConnection);
                    break;

                case -11:
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                    column.typeId = 57;
                    column.accessor = new BinaryType(connection.baseConnection);
                    break;

                case Types.BIT:
                    column.typeId = 61;
                    column.accessor = new BitType(connection.baseConnection);
                    break;

                case Types.TINYINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                    column.typeId = 52;
                    column.accessor = new IntegerType(connection.baseConnection);
                    break;

                case Types.BIGINT:
                    column.typeId = 56;
                    column.accessor = new LongType(connection.baseConnection);
                    break;

                case Types.NUMERIC:
                case Types.DECIMAL:
                    column.typeId = 55;
                    column.accessor = new DecimalType(connection.baseConnection);
                    break;

                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    column.typeId = 53;
                    column.accessor = new DoubleType(connection.baseConnection, column.sqlType);
                    break;

                case Types.BOOLEAN:
                    column.typeId = 54;
                    column.accessor = new BooleanType(connection.baseConnection);
                    break;

                case Types.DATE:
                    column.typeId = 58;
                    column.accessor = new DateType(connection.baseConnection);
                    break;

                case Types.TIME:
                case 94:
                case Types.TIME_WITH_TIMEZONE:
                    column.typeId = 59;
                    column.accessor = new PhoenixTimeAccessor(connection.baseConnection, column.scale);
                    break;

                case Types.TIMESTAMP:
                case 95:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    column.typeId = 60;
                    column.accessor = new TimestampType(connection.baseConnection, column.scale);
                    break;

                default:
                    // unsupported type
                    throw connection.exceptions.createError(6033);
            }
            column.columnType = (ColumnType) column.accessor;

            // store information
            built[i] = column;
        }

        // return column information
        return built;
    }

    @Override
    public void executeStatement() throws SQLException {
        executeSql(sqlStatement.getSqlText());
    }

    /**
     * Executes a single SQL statement (without fetch).
     *
     * @param sql SQL text
     */
    private void executeSql(String sql) throws SQLException {
        QueryResult request;
        int labelMode;
        int fragmentSize;
        int offset;
        int rowLimit;

        // clear current query result
        currentResult = null;

        // set flags and positions
        labelMode = 0;
        fragmentSize = 0;
        offset = 0;
        rowLimit = 0;

        // create process request
        request = QueryResult.newSqlResult();
        request.initSql(sql, paramList, labelMode, fragmentSize, offset, rowLimit,
                scrollable ? 1 : 2, null, null);

        // send process request
        try {

            // process query request
            currentResult = connection.remote.execute(request);
            connection.addWarnings(warnings);

            // check response
            if (currentResult.getType() == 2) {

                // query failed
                throw connection.createException(currentResult);
            }
        } catch (SqlException e) {

            // pass on exception
            throw connection.wrapException(e);
        }

        // store cursor id
        cursorId = currentResult.getCursorId();

        // set row limit
        this.rowLimit = currentResult.getMaxRows();

        // store result and row descriptors
        resultMetadata = currentResult.descriptor;

        if (resultMetadata != null) {

            // build columns
            columns = buildColumns(this.resultMetadata);
        }

        rowMetadata = currentResult.rowMetadata;

        // keep column names for statement type 7
        if (currentResult.getStatementInfo() != null &&
                currentResult.getStatementInfo().getType() == 7) {

            setColumnNames(rowMetadata.holders);
        }

        // initialize column data
        columnTypes = rowMetadata.getTypes();
        nullability = rowMetadata.nullabilities;

        updateFlag = currentResult.updateFlag;

        // check for lob columns
        int columnCount = rowMetadata.getColumnCount();
        columnLengths = new long[columnCount];
        for (int i = 0; i < columnCount; i++) {
            if (columnTypes[i].isLob()) {
                hasLobColumns = true;
                break;
            }
        }
    }

    private void setColumnNames(ValueHolder[] holders) {
        if (holders != null) {
            int length = holders.length;
            columnNames = new String[length];
            for (int i = 0; i < length; i++) {
                columnNames[i] = holders[i].getName();
            }
        }
    }

    @Override
    public boolean supportsBatch() {

        // batch operations are supported
        return true;
    }

    /**
     * Executes prepared and batched statements.
     *
     * @throws SQLException on execute errors or invalid state
     */
    @Override
    public void executeBatches() throws SQLException, BatchUpdateException {

        // batches are not allowed for statement type 1
        if (resultSetType == 1) {
            throw connection.exceptions.createError(6053);
        }

        int count = batches == null ? 0 : batches.size();
        updateCounts = new int[count];

        // init batch result array
        for (int i = 0; i < count; i++) {
            updateCounts[i] = Statement.SUCCESS_NO_INFO;
        }

        // check if batch result is open
        if (batchResult == null) {

            // create batch result
            batchResult = QueryResult.newCursorResult(columnTypes, cursorId);
        }

        // reset result
        batchResult.resetBatch();

        // add batch parameters
        for (int i = 0; i < count; i++) {

            // get batch parameters
            Object[] values = getBatchParameters(i);

            // add batch
            batchResult.addBatchRow(values);
        }

        batchResult.getNavigator().size();

        // execute prepared batch
        try {

            // process request
            currentResult = connection.remote.execute(batchResult);
        } catch (SqlException e) {

            // pass on exception
            throw connection.wrapException(e);
        } finally {

            // collect warnings or update result
            collectWarnings();

            // reset parameter cursor
            batchResult.getNavigator().clear();
        }

        // throw exception on error
        if (currentResult.isFailed()) {

            // query failed
            throw connection.createException(currentResult);
        }

        // process results
        RowNavigator navigator = currentResult.getNavigator();
        int[] results = new int[navigator.size()];
        int failures = 0;

        for (int i = 0; i < results.length; i++) {

            // get update count
            results[i] = (Integer) (navigator.getRow())[0];

            if (i < updateCounts.length) {
                updateCounts[i] = results[i];
            }

            // count failures
            if (results[i] == Statement.EXECUTE_FAILED) {
                failures++;
            }
        }

        // throw exception on failure
        if (failures > 0) {

            // assume a regular exception, if no error results were collected
            if (batchFailure == null) {
                throw new BatchUpdateException(results);
            }

            // throw new custom error
            ArrayList list = new ArrayList();
            list.add(batchFailure);
            QueryResult current = batchFailure;

            while (current.getChained() != null) {
                current = current.getChainedNext();
                list.add(current);
            }

            SQLException previous = null;

            for (int i = list.size(); --i >= 0; ) {
                current = (QueryResult) list.get(i);

                // first error reached, throw batch error
                if (i == 0) {
                    // format message
                    String errorMessage = current.getErrorMessage();
                    String message = connection.exceptions.getMessages().format(
                            6001, new String[] { errorMessage }, true);

                    // create batch error
                    String sqlState = current.getErrorSqlState();
                    int errorCode = current.getErrorCode();
                    BatchUpdateException exc = new BatchUpdateException(message,
                            sqlState, errorCode, updateCounts);

                    // append previous exceptions
                    if (previous != null) {
                        exc.setNextException(previous);
                    }

                    // throw exception
                    throw exc;
                }

                // create exception element
                SQLException exception = connection.createException(current);

                // append previous error
                if (previous != null) {
                    exception.setNextException(previous);
                }

                // move to previous error
                previous = exception;
            }
        }
    }

    /**
     * Collects warnings, errors, output and update results chained to the
     * current result into this statement.
     */
    void collectWarnings() throws SQLException {

        // cleanup previous execution results
        outputResult = null;
        batchFailure = null;

        // skip if current result is not available
        if (currentResult == null) {
            return;
        }

        QueryResult current = currentResult;

        // cycle through base result chain
        while (current.getChained() != null) {

            // move to chained element
            current = current.getChainedNext();

            // check result type
            if (current.getType() == 19) {

                // get warning information
                String[] names = { current.getErrorMessage() };
                String sqlState = current.getErrorSqlState();
                int errorCode = current.getErrorCode();

                // add warning
                warnings.addWarning(6001, names, sqlState, errorCode);

            } else if (current.getType() == 2) {

                // store error
                if (batchFailure != null) {
                    batchFailure.appendResult(current);
                } else {
                    batchFailure = current;
                }

            } else if (current.getType() == 20) {

                // store output result
                outputResult = current;

            } else if (current.getType() == 3) {
                currentResult.appendResult(current);
            }
        }
    }

    @Override
    public int[] getUpdateCounts() {
        // return update count array
        return updateCounts;
    }

    /**
     * Sets the SQL statement and derives the fetch mode from its type and
     * the connection's fetch size.
     *
     * @param statement SQL statement
     * @throws SQLException on SQL errors in the preprocessing
     */
    @Override
    public void setStatement(SqlStatement statement) throws SQLException {

        // pass on to base statement
        super.setStatement(statement);

        // set statement type
        this.resultSetType = statement.getType();

        // set fetch mode based on fetch size
        if (resultSetType == 1
                && connection.getFetchSize() != 0) {

            // set fetch mode
            String clause = statement.getClause(connection.baseConnection);
            fetchMode = 1;

            // no fetch mode for metadata queries
            if (clause != null && clause.startsWith("INFORMATION_SCHEMA")) {
                fetchMode = 0;
            }

        } else {

            // no fetch mode
            fetchMode = 0;
        }
    }

    /**
     * Executes the statement and fetches its result.
     *
     * @throws SQLException if the execution fails
     */
    @Override
    public void fetchRows() throws SQLException {
        QueryResult request;
        int fetchSize;
        int labelMode;

        // clear last result
        currentResult = null;

        // get fetch size
        fetchSize = connection.getFetchSize();

        // label mode
        labelMode = 0;

        // build fetch request
        if (cursorId != 0) {

            // fetch with parameter data
            request = QueryResult.newCursorResult(columnTypes, cursorId);

            request.initFetch(getBatchParameters(0), paramList, fetchSize, updateFlag, labelMode);
        } else {

            // regular fetch statement
            request = QueryResult.newFetchResult();
            request.initSql(sqlStatement.getSqlText(), paramList, fetchSize, 0, labelMode, 0,
                    scrollable ? 1 : 2, null, null);
        }

        // set fetch mode
        request.fetchMode = fetchMode;

        // execute request
        try {

            // send request
            currentResult = connection.remote.execute(request);
        } catch (SqlException e) {

            // pass on exception
            throw connection.wrapException(e);
        } finally {

            // update result information no matter what
            collectWarnings();
        }

        // check for an error result
        if (currentResult.mode == 2) {

            // throw fetch error
            throw connection.createException(currentResult);
        }

        // copy output parameters for calls
        if (currentResult.mode == 43) {

            // copy output parameters into the binding
            applyOutputValues();

            // advance to next result (update or query result)
            QueryResult next = currentResult.getChained();

            // use next result
            if (next != null) {

                // set current result
                currentResult = next;

                resultMetadata = currentResult.descriptor;

                // rebuild columns for a query result of a cursor statement
                if (currentResult.isQuery() && resultMetadata != null
                        && cursorId != 0) {

                    // rebuild columns
                    columns = buildColumns(resultMetadata);
                }
            }
        }

        if (currentResult.isQuery()) {

            // a result set is available
            resultState = STATE_BATCH;

            // build column array, if not given
            if (cursorId == 0) {
                columns = buildColumns(currentResult.descriptor);
            }
        } else {

            // an update count is available
            resultState = 3;
        }
    }

    /**
     * Converts the parameters of a batch row into their Phoenix values.
     *
     * @param row batch row index
     * @return converted parameter values
     * @throws SQLException in case of an exception
     */
    private Object[] getBatchParameters(int row) throws SQLException {

        // create parameter array
        int length = columnTypes.length;
        Object[] values = new Object[length];

        // get batch row
        ParameterBinding binding = (ParameterBinding) batches.get(row);

        // process parameters
        Object converted;
        ColumnValue cell;

        for (int i = 0; i < length; i++) {

            // get parameter
            cell = binding.getColumn(i + 1);

            if (cell == null || cell.isNull()) {

                // the parameterValue is null
                continue;
            }

            int index = i;

            // remap named parameters to the position of the matching column name
            String name = cell.name;

            if (name != null && name.length() > 0 && columnNames != null && columnNames.length > 0) {

                index = -1;

                for (int j = 0; j < columnNames.length; j++) {

                    if (name.toUpperCase().equals(columnNames[j])) {

                        index = j;
                        break;
                    }
                }

                if (index == -1) {

                    // column name not found
                    throw connection.wrapException(
                            (SqlException) ExceptionFactory.newException(9992, new Object[] { name }));
                }
            }

            // convert value
            switch (columnTypes[index].typeCode) {

                case Types.BIT:
                case 14:
                case 15: {

                    // check if parameter is passed as boolean
                    if (cell.getObject() instanceof Boolean) {

                        // set as boolean
                        converted = cell.getBoolean(connection.exceptions);
                        break;
                    }

                    // set as binary
                    byte[] bytes = cell.getBytes(Integer.MAX_VALUE, connection.exceptions);
                    converted = new BinaryValue(bytes, true);
                    break;
                }

                case Types.TINYINT:
                case Types.INTEGER:
                case Types.SMALLINT:

                    converted = NumericValues.fromInt(cell.getInt(connection.exceptions));
                    break;

                case Types.LONGVARBINARY:
                case 60:
                case 61: {

                    // set as binary
                    byte[] bytes = cell.getBytes(Integer.MAX_VALUE, connection.exceptions);
                    converted = new BinaryValue(bytes, true);
                    break;
                }

                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR: {

                    String support;

                    if (cell.getType() == 18) {

                        // get string from text wrapper
                        support = ((TextValue) cell.getDataValue()).getString(
                                Integer.MAX_VALUE, connection.exceptions, false);
                    } else {

                        support = cell.getString(Integer.MAX_VALUE, connection.exceptions);
                    }

                    converted = ValueMapper.getString(support);
                    break;
                }

                case Types.NUMERIC:
                case Types.DECIMAL:

                    converted = ValueMapper.toDecimal(cell.getBigDecimal(connection.exceptions));
                    break;

                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:

                    // set as double bits
                    converted = ValueMapper.fromDoubleBits(Double.doubleToLongBits(cell
                            .getDouble(connection.exceptions)));
                    break;

                case Types.BOOLEAN:

                    // convert boolean value
                    converted = ValueMapper.fromBoolean(cell.getBoolean(connection.exceptions));
                    break;

                case 25:

                    converted = NumericValues.fromLong(cell.getLong(connection.exceptions));
                    break;

                case Types.DATE: {

                    DataValue data = cell.getDataValue();
                    int valueType = data.getType();

                    if (valueType == 11) {

                        long millis = data.getTimestamp().getTime();

                        // adjust time by current timezone offset
                        millis += calendar.getTimeZone().getOffset(millis);

                        // set nanoseconds part (comprehending sign and time before 1970)
                        int nanos = (int) (millis % 1000L) * 1000000;

                        if (nanos < 0) {

                            nanos += 1000000000;
                        }

                        converted = new TimestampValue(Math.floorDiv(millis, 1000L), nanos, 0);

                    } else if (valueType == 13) {

                        converted = DateTimeUtil.fromMillisToDate(
                                cell.getTimeValue(connection.exceptions).getMillis(), calendar);

                    } else if (valueType == 10) {

                        // parse from string
                        try {

                            long millis = DateConverter.parseTimestampMillis(
                                    data.getString(-1, connection.exceptions));

                            converted = new TimestampValue(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000, 0);
                        } catch (SqlException e) {

                            // rethrow as SQLException
                            throw connection.wrapException(e);
                        }
                    } else {

                        long millis = cell.getDate(calendar, connection.exceptions).getTime();

                        // set value
                        converted = new TimestampValue(millis / 1000L, 0, 0);
                    }
                    break;
                }

                case Types.TIME: {

                    DataValue data = cell.getDataValue();
                    int valueType = data.getType();

                    long millis;
                    int nanos;

                    if (valueType == 12) {

                        millis = data.getTime().getTime();
                        nanos = (int) (Math.floorMod(millis, 1000L) * 1000000);

                    } else if (cell.isNull() || valueType != 13) {

                        millis = cell.getTime(connection.exceptions).getTime();

                        // set value
                        nanos = (int) (Math.floorMod(millis, 1000L) * 1000000);

                    } else {

                        // keep only the time of day
                        TimeValue time = data.getTimeValue();

                        calendar.setTimeInMillis(time.getMillis());
                        int hours = calendar.get(Calendar.HOUR_OF_DAY);
                        int minutes = calendar.get(Calendar.MINUTE);
                        int secondsField = calendar.get(Calendar.SECOND);

                        calendar.clear();
                        calendar.set(Calendar.HOUR_OF_DAY, hours);
                        calendar.set(Calendar.MINUTE, minutes);
                        calendar.set(Calendar.SECOND, secondsField);
                        millis = calendar.getTimeInMillis();

                        nanos = time.getNanos();
                    }

                    // set time in calendar
                    calendar.setTimeInMillis(millis);

                    // convert time of day to seconds
                    int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600
                            + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);

                    // set value
                    converted = new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue(seconds, nanos, 0);
                    break;
                }

                case Types.TIMESTAMP:
                case 95: {

                    DataValue data = cell.getDataValue();

                    if (data.getType() == 12) {

                        long millis = data.getTime().getTime();

                        // add timezone offset
                        int offset = calendar.getTimeZone().getOffset(millis);
                        converted = new TimestampValue(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000, offset / 1000);

                    } else if (data.getType() == 11) {

                        long millis = data.getTimestamp().getTime();

                        // add timezone offset
                        int offset = calendar.getTimeZone().getOffset(millis);
                        converted = new TimestampValue(Math.floorDiv(millis, 1000L), data.getTimestamp().getNanos(), offset / 1000);

                    } else {

                        TimeValue timeValue = cell.getTimeValue(connection.exceptions);

                        long millis = timeValue.getMillis();
                        int nanos = timeValue.getNanos();

                        // determine seconds
                        int offset = calendar.getTimeZone().getOffset(millis) / 1000;
                        long seconds = millis / 1000L;

                        if (seconds < 0 && millis % 1000 != 0) {

                            // normalize seconds
                            seconds--;
                        }

                        // set value
                        converted = new TimestampValue(seconds, nanos, offset);
                    }
                    break;
                }

                default:

                    // set as generic object
                    converted = cell.getObject();
                    break;
            }

            // store converted value
            values[index] = converted;
        }

        // return parameters
        return values;
    }

    /**
     * Fills the passed result set with the current result.
     *
     * @param result resultset return
     * @throws SQLException if an error occurs
     */
    @Override
    public void describeResult(ResultSetReturn result) throws SQLException {

        PhoenixResultSet resultSet = (PhoenixResultSet) result;
        resultSet.setResult(currentResult,
                currentResult.descriptor, columns);
    }

    /**
     * Creates resultset return and fills resultset metadata and data.
     *
     * @return resultset return
     * @throws SQLException if an error occurs
     */
    @Override
    public ResultSetReturn createResultSetReturn() throws SQLException {

        // get resultset
        final PhoenixResultSet resultSet = new PhoenixResultSet(connection.baseConnection);
        resultSet.setResult(currentResult,
                currentResult.descriptor, columns);

        return resultSet;
    }

    /**
     * Returns the current result state and resets it.
     */
    @Override
    public int takeResultState() throws SQLException {

        // preserve state to return
        int state = resultState;

        // always reset state
        resultState = STATE_OPEN;

        // return state
        return state;
    }

    @Override
    public int getUpdateCount() throws SQLException {

        // return update count
        return currentResult == null || currentResult.isQuery()
                ? -1 : currentResult.getUpdateCount();
    }

    @Override
    public RowDescription getOutputDescription() throws SQLException {

        // create row description for output data and cache for future uses
        if (outputDescription == null && outputResult != null) {

            // create columns
            ResultColumn[] built = buildColumns(outputResult.descriptor);

            // create description
            RowDescription desc = new RowDescription();

            // copy column meta data
            for (ResultColumn column : built) {
                desc.addColumn(column);
            }

            // store description
            outputDescription = desc;
        }

        // return description for output parameters
        return outputDescription;
    }

    /**
     * Returns the rows of the output result as an array, converted to text,
     * if this statement is scrollable.
     *
     * @return array of results, or <code>null</code>
     */
    @Override
    public ArrayResult getArrayResult() throws SQLException {

        // return null for non-buffered results
        if (!scrollable || outputResult == null) {
            return null;
        }

        // get column count
        int columnCount = outputResult.descriptor.getColumnCount();

        RowNavigator navigator = outputResult.navigator;

        // allocate result rows
        resultRows = new DataValue[navigator.size()][columnCount];

        int row = 0;

        while (navigator.next()) {

            // get values
            Object[] values = navigator.getRowValues();

            // convert values
            for (int col = 0; col < columnCount; col++) {

                // get value
                Object value = values[col];

                // convert value
                resultRows[row][col] = connection.convertValue(value, DataFormat.TEXT);
            }

            // move to next row
            row++;
        }

        // return array result
        return new ArrayResult(resultRows);
    }

    private boolean columnNamesChanged(String[] names) {
        if (this.lastColumnNames == null && names == null) {
            return false;
        } else if (this.lastColumnNames == null && names != null) {
            return true;
        } else if (this.lastColumnNames != null && names == null) {
            return true;
        } else if (this.lastColumnNames.length != names.length) {
            return true;
        } else {
            int length = this.lastColumnNames.length;
            for (int i = 0; i < length; i++) {
                if (!this.lastColumnNames[i].equals(names[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the output values of a call result into the parameter binding
     * of the first batch row.
     *
     * @throws SQLException in case of an internal error.
     */
    @Override
    public void applyOutputValues() throws SQLException {

        // skip if current result is not available or has no output values
        if (currentResult == null
                || currentResult.mode != 43) {

            return;
        }

        Object[] values = currentResult.getOutputValues();
        int valuesLength = values == null ? 0 : values.length;
        if (valuesLength <= 0 || batches == null) {

            // no output values available
            return;
        }

        ColumnValue column;

        // get original parameters
        ParameterBinding binding = (ParameterBinding) batches.get(0);

        for (int j = 0; j < valuesLength; j++) {

            int index = j;
            column = binding.getOrCreateColumn(j + 1);

            if (column != null) {

                // remap named parameters to the position of the matching column name
                String name = column.name;

                if (name != null && name.length() > 0 && columnNames != null && columnNames.length > 0) {

                    index = -1;

                    for (int i = 0; i < columnNames.length; i++) {

                        if (name.toUpperCase().equals(columnNames[i])) {

                            index = i;
                            break;
                        }
                    }

                    if (index == -1) {

                        // column name not found
                        throw connection.wrapException(
                                (SqlException) ExceptionFactory.newException(9992, new Object[] { name }));
                    }
                }

                if (values[index] == null) {

                    column.setValue(column.sqlType, null);
                } else {
                    switch (column.sqlType) {

                        case Types.NVARCHAR:
                        case Types.ROWID:
                        case Types.LONGVARCHAR:
                        case Types.CHAR:
                        case Types.VARCHAR:

                            column.setString((String) values[index]);
                            break;

                        case Types.BIT:
                        case Types.LONGVARBINARY:
                        case 14:
                        case 15:
                        case 60:
                        case 61: {

                            // get value
                            Object raw = values[index];

                            if (raw instanceof BinaryValue) {

                                byte[] bytes = ((BinaryValue) raw).getBytes();
                                column.setBytes(bytes);
                                break;
                            }

                            column.setBytes((byte[]) raw);
                            break;
                        }

                        case Types.TINYINT:

                            column.setByte(((Integer) values[index]).byteValue());
                            break;

                        case Types.BIGINT:
                        case 25:

                            column.setLong(((Long) values[index]).longValue());
                            break;

                        case Types.NUMERIC:
                        case Types.DECIMAL:

                            column.setBigDecimal((BigDecimal) values[index]);
                            break;

                        case Types.SMALLINT:

                            column.setShort(((Integer) values[index]).shortValue());
                            break;

                        case Types.FLOAT:

                            // take only float part
                            column.setFloat(((Double) values[index])
                                    .floatValue());
                            break;

                        case Types.REAL:
                        case Types.DOUBLE:

                            column.setDouble(((Double) values[index])
                                    .doubleValue());
                            break;

                        case Types.BOOLEAN:

                            column.setBoolean(((Boolean) values[index])
                                    .booleanValue());
                            break;

                        case Types.DATE: {

                            TimestampValue timestampValue = (TimestampValue) values[index];

                            long milliseconds = timestampValue.getSeconds() * 1000L;
                            int fraction = timestampValue.getNanos() / 1000000;

                            if (milliseconds >= 0) {

                                // add milliseconds
                                milliseconds += (long) fraction;
                            } else if (fraction > 0) {

                                // adjust milliseconds
                                milliseconds += (long) (fraction - 1000);
                            }

                            // apply current timezone correction
                            int timeOffset = calendar.getTimeZone().getOffset(milliseconds);

                            column.setValue(11, new Date(milliseconds - timeOffset));
                            break;
                        }

                        case Types.TIME:
                        case 94: {

                            com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue timeValue =
                                    (com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue) values[index];

                            long milliseconds = timeValue.getSeconds() * 1000L;

                            // determine fractional part
                            int fraction = timeValue.getNanos() / 1000000;

                            if (milliseconds >= 0) {

                                // add milliseconds
                                milliseconds += (long) fraction;

                            } else if (fraction > 0) {

                                // adjust milliseconds
                                milliseconds += (long) (fraction - 1000);
                            }

                            // apply current timezone correction
                            int timeOffset = calendar.getTimeZone().getOffset(milliseconds);

                            column.setValue(12, new Time(milliseconds - timeOffset));
                            break;
                        }

                        case Types.TIMESTAMP:
                        case 95: {

                            TimestampValue timestampValue = (TimestampValue) values[index];

                            long milliseconds = timestampValue.getSeconds() * 1000L;

                            Timestamp timestamp = new Timestamp(milliseconds);
                            timestamp.setNanos(timestampValue.getNanos());

                            column.setValue(13, timestamp);
                            break;
                        }

                        default:

                            column.setValue(column.sqlType,
                                    values[index]);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the connection info.
     */
    @Override
    public ConnectionInfo getConnectionInfo() {

        return connection.getConnectionInfo();
    }
}
