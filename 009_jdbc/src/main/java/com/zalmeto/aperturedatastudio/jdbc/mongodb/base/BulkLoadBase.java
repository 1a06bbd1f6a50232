package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A bulk load into a table of the connection: the rows of a result set are sent in batches by the
 * driver's executeBulkInsert. Rows that fail are counted (up to errorTolerance; -1 for no limit),
 * listed by number in errorRows and described in the log.
 */
public abstract class BulkLoadBase implements DDBulkLoad {

    /** The outcome of a load: its warnings and the exception that ended it early, if any. */
    public static class Status {
        private SQLException exception;
        private SQLWarning warnings;

        public SQLException getException() {
            return exception;
        }

        public void setException(SQLException exception) {
            this.exception = exception;
        }

        public SQLWarning getWarnings() {
            return warnings;
        }

        public void addWarning(SQLWarning warning) {
            if (warnings == null) warnings = warning;
            else warnings.setNextWarning(warning);
        }
    }

    protected final BaseConnection baseConnection;
    protected String sessionId;
    protected String operation;
    protected String tableName;
    protected String columnList;
    protected RowSource rowSource;
    protected long rowsInserted;
    protected long currentRow;
    protected long rowOffset;
    protected long maxRows;
    protected long errorTolerance = -1L;
    protected long errorCount;
    protected long batchSizeLimit;
    protected final List<Long> errorRows = new ArrayList<>();
    protected final Status status = new Status();
    protected Writer logWriter;

    protected BulkLoadBase(BaseConnection connection) {
        this.baseConnection = connection;
    }

    /** Sends the rows of rowSource; the number of rows inserted. */
    protected abstract long executeBulkInsert() throws SQLException;

    public void setTableName(String tableName) { this.tableName = tableName; }
    /** The target columns, comma separated, in the order of the source columns. */
    public void setColumnList(String columnList) { this.columnList = columnList; }
    /** INSERT by default. */
    public void setOperation(String operation) { this.operation = operation; }
    public void setMaxRows(long maxRows) { this.maxRows = maxRows; }
    public void setErrorTolerance(long errorTolerance) { this.errorTolerance = errorTolerance; }
    public void setBatchSize(long batchSize) { this.batchSizeLimit = batchSize; }
    /** Row numbers are reported plus this offset. */
    public void setStartPosition(long rowOffset) { this.rowOffset = rowOffset; }
    public void setLogWriter(Writer logWriter) { this.logWriter = logWriter; }
    public List<Long> getErrorRows() { return errorRows; }
    public Status getStatus() { return status; }

    /** Loads the rows of the result set (its columns in the order of the column list). */
    public long load(ResultSet rows) throws SQLException {
        errorRows.clear();
        errorCount = 0;
        rowSource = new ResultSetRows(rows);
        return executeBulkInsert();
    }

    /** Writes a line to the log: the message with {0}... replaced by args. */
    protected void writeMessage(String message, String[] args) throws SQLException {
        if (logWriter == null) return;
        try {
            logWriter.write(args == null ? message : MessageFormat.format(message, (Object[]) args));
            logWriter.flush();
        } catch (IOException e) {
            throw baseConnection.getExceptions().wrapIOException(e);
        }
    }

    /** Writes the row number and the error to the log. */
    protected void writeError(SQLException error) throws SQLException {
        writeMessage("Row number=" + (currentRow + rowOffset) + "\r\nError code=" + error.getErrorCode()
                + "\r\nSQL state=" + error.getSQLState() + "\r\nMessage=" + error.getMessage() + "\r\n", null);
    }

    /** The rows of a JDBC result set. */
    private static final class ResultSetRows implements RowSource {
        private final ResultSet rs;

        ResultSetRows(ResultSet rs) {
            this.rs = rs;
        }

        @Override public boolean read() throws SQLException { return rs.next(); }
        @Override public boolean isNull(int c) throws SQLException { rs.getObject(c + 1); return rs.wasNull(); }
        @Override public String getString(int c) throws SQLException { return rs.getString(c + 1); }
        @Override public byte[] getBytes(int c) throws SQLException { return rs.getBytes(c + 1); }
        @Override public int getInt(int c) throws SQLException { return rs.getInt(c + 1); }
        @Override public long getLong(int c) throws SQLException { return rs.getLong(c + 1); }
        @Override public BigDecimal getBigDecimal(int c) throws SQLException { return rs.getBigDecimal(c + 1); }
        @Override public double getDouble(int c) throws SQLException { return rs.getDouble(c + 1); }
        @Override public boolean getBoolean(int c) throws SQLException { return rs.getBoolean(c + 1); }

        @Override
        public TimestampValue getTimestamp(int c) throws SQLException {
            Timestamp ts = rs.getTimestamp(c + 1);
            return ts == null ? null : new TimestampValue(Math.floorDiv(ts.getTime(), 1000L), ts.getNanos(), 0);
        }
    }
}
