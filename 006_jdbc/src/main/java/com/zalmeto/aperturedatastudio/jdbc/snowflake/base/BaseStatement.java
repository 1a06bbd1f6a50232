package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLException;
import java.util.List;

/**
 * The driver side of a statement, made by the connection's driver side (createStatement) and
 * driven by the JDBC statement (BaseJdbcStatement). runFormattedQuery prepares the SQL text,
 * execute runs it (with the first parameter row once prepared), executeBatchStatements runs every
 * parameter row; getMoreResultsState then tells what came back (2 rows, 3 an update count, 1
 * nothing more).
 */
public abstract class BaseStatement {

    /** The connection's driver side. */
    public BaseImplConnection owner;
    /** 0: describe results from scratch; otherwise update the description given. */
    public int metadataMode;
    /** The most rows a result keeps, 0 for all. */
    public int maxRows;
    public boolean scrollable;
    /** The SQL text, its escapes processed by getFormatted. */
    public SqlText sqlText;
    /** The parameter rows: the first for execute, all for a batch. */
    public List<ParameterRow> paramRows;
    /** Where the warnings of executions go. */
    public BaseWarnings warningSink;
    /** What the SQL is (query or not), as applyOptions gave it. */
    protected QueryOptions options;

    public void applyOptions(QueryOptions queryOptions) throws SQLException {
        this.options = queryOptions;
    }

    public abstract void close() throws SQLException;

    public abstract String getRowIdColumnName() throws SQLException;

    /** Fills in the descriptions of the parameters of the prepared SQL. */
    public abstract void describeColumns(ParameterRow parameterRow) throws SQLException;

    /** The description of the result columns (updating columnList unless metadataMode is 0). */
    public abstract ColumnList buildResultMetaData(ColumnList columnList) throws SQLException;

    /** Prepares the SQL text. */
    public abstract void runFormattedQuery() throws SQLException;

    public abstract void execute() throws SQLException;

    public boolean supportsBatchUpdates() {
        return false;
    }

    public abstract void executeBatchStatements() throws SQLException;

    public abstract int[] getUpdateCounts() throws SQLException;

    public abstract BaseResultSet createResultSet() throws SQLException;

    /** Points the result set at the rows of the current result. */
    public abstract void fillResultSet(BaseResultSet resultSet) throws SQLException;

    public abstract int getMoreResultsState() throws SQLException;

    public abstract int getUpdateCount() throws SQLException;

    /** The description of the generated keys, null when there are none. */
    public abstract ColumnList getWarnings() throws SQLException;

    /** The generated keys as a result, null when there are none. */
    public abstract BaseResultSet getArrayResult() throws SQLException;

    /** Puts the values of output parameters into the first parameter row. */
    public abstract void setOutParameterValues() throws SQLException;

    public abstract DatabaseMetaInfo getDatabaseMetaInfo() throws SQLException;
}
