package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import com.zalmeto.aperturedatastudio.jdbc.hive.util.Capability;

import java.sql.SQLException;
import java.util.Vector;

/**
 * The server side of one statement: it prepares and runs the text, describes and opens its
 * result. {@link StatementWrapper} is the java.sql.Statement that drives it.
 */
public abstract class SessionHandler {
    /** The connection that created this handler; the four names are kept for their callers. */
    public AbstractConnection owner, baseConnection, conn, hiveConnection;
    public ParsedSql parsedSql;
    public String originalSql;
    /** 1 plain statement, 2 prepared, 3 prepared with parameters bound. */
    public int kind = 1;
    public Vector<ParameterRow> batch;
    public int fetchSize;
    /** What is known of the rows to run: the number of parameter sets bound. */
    public final ResultInfo resultInfo = new ResultInfo();

    public class ResultInfo {
        public int getRowSetCount() {
            return batch == null ? 0 : batch.size();
        }
    }

    public void attach(AbstractConnection connection) {
        owner = baseConnection = conn = hiveConnection = connection;
    }

    public void prepare(ParsedSql parsedSql) throws SQLException {
        this.parsedSql = parsedSql;
    }

    public abstract void execute() throws SQLException;

    /** What the last execute produced: 0 nothing, 1 an update without count, 2 rows, 3 an update count. */
    public abstract int consumeStatementType() throws SQLException;

    public abstract ResultBase createResultSet() throws SQLException;

    public ResultBase openResultSet(int type) throws SQLException {
        return createResultSet();
    }

    public abstract void attachResultSet(ResultBase result) throws SQLException;

    public abstract ColumnCollection describeResult(ColumnCollection columns) throws SQLException;

    public ColumnCollection getOutputColumns() throws SQLException { return null; }

    public abstract String quoteValue(ColumnValue value) throws SQLException;

    public void addParameterRow(ParameterRow row) throws SQLException {
        if (batch == null) batch = new Vector<>();
        if (!batch.contains(row)) batch.add(row);
        markParametersChanged();
    }

    public void markParametersChanged() throws SQLException {}

    public int getRowCount() throws SQLException { return -1; }
    public int getArrayInsertSize() { return 0; }
    public int getCursorCloseMode(String cursorName) { return 0; }
    public boolean hasMoreResults() { return false; }
    public boolean hasOutputParameters() { return false; }
    public boolean supports(Capability capability) { return false; }
    public boolean isCancellable() { return false; }
    public void cancel() throws SQLException {}
    public void processCancelResponse() throws SQLException {}
    public boolean isFastFetchPossible() { return false; }
    public boolean enableFastFetch() { return false; }
    public void close() throws SQLException {}
}
