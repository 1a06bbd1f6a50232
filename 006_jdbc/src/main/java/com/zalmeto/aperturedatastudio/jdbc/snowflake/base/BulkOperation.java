package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bulk load of rows from a source into a table. The settings (table, mode, timeout, options,
 * batch size, row limits and the error tolerance, -1 for none) are set before load; the counts,
 * the rows in error and the status are kept as it runs. Errors are written to the error log when
 * there is one.
 */
public abstract class BulkOperation implements DDBulkLoad {

    protected final BulkContext context;
    protected SourceReader source;
    protected String tableName;
    /** The operation (e.g. insert); null for the default. */
    protected String operationMode;
    protected int timeout;
    protected String bulkOptions = "";
    protected int clientBatchSize = 2048;
    /** The most rows to load, 0 for all. */
    protected long maxRows;
    /** The rows in error tolerated before the load stops, -1 for any number. */
    protected long errorTolerance = -1;
    /** The number added to a row's position in the source to give its row number. */
    protected long rowOffset;
    protected long rowsLoaded;
    protected long rowsRead;
    protected long errorCount;
    protected final List<Long> errorRows = new ArrayList<>();
    protected Writer errorLog;
    protected final BulkStatus status = new BulkStatus();

    protected BulkOperation(BulkContext context) {
        this.context = context;
    }

    /** Loads the rows; returns how many were loaded. */
    protected abstract long executeBulk() throws SQLException;

    public void setTableName(String tableName) { context.setTableName(tableName); }
    /** INSERT by default. */
    public void setOperation(String operationMode) { this.operationMode = operationMode; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public void setBulkOptions(String bulkOptions) { this.bulkOptions = bulkOptions; }
    public void setBatchSize(int batchSize) { this.clientBatchSize = batchSize; }
    public void setMaxRows(long maxRows) { this.maxRows = maxRows; }
    public void setErrorTolerance(long errorTolerance) { this.errorTolerance = errorTolerance; }
    public void setLogWriter(Writer errorLog) { this.errorLog = errorLog; }

    /** Loads the rows of the result set (its columns in the order of the table's); returns how many were loaded. */
    public long load(ResultSet rows) throws SQLException {
        errorRows.clear();
        errorCount = 0;
        source = new SourceReader(rows);
        return executeBulk();
    }

    /** Writes a message (and the failure, when given) to the error log. */
    protected void logError(String message, Throwable failure) throws SQLException {
        if (errorLog != null) {
            try {
                errorLog.write(message);
                if (failure != null) {
                    errorLog.write(failure + "\r\n");
                }
                errorLog.flush();
            } catch (IOException e) {
                throw context.getExceptions().fromIOException(e);
            }
        }
    }

    /** Writes an error of a row to the error log. */
    protected void logException(SQLException e) throws SQLException {
        logError("Row number=" + (rowsRead + rowOffset) + "\r\nError code=" + e.getErrorCode() + "\r\nSQL state=" + e.getSQLState()
                + "\r\nMessage=" + e.getMessage() + "\r\n", null);
    }
}
