package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.SQLException;

/** The rows of one result as the server side delivers them, one row at a time. */
public abstract class ResultBase {
    public SessionHandler statement;
    public ColumnCollection result;
    public BaseExceptions exceptions;
    /** The ResultSet type the rows are read as: 4 forward-only rows built or fetched here. */
    public int type;
    public boolean exhausted;
    protected int fetchSize;
    protected int rowCount;

    public void attach(SessionHandler sessionHandler) {
        statement = sessionHandler;
        if (sessionHandler.owner != null) exceptions = sessionHandler.owner.exceptions;
    }

    /** Moves to the next row; false at the end. */
    public abstract boolean next(int bypassFetch) throws SQLException;

    /** The value of a 1-based column of the present row. */
    public abstract CommandHandler getValue(int column, int sqlType) throws SQLException;

    public void close() throws SQLException {
        exhausted = true;
    }

    public ColumnCollection getColumns() { return result; }
    public int getRowCount() { return rowCount; }
    public int getFetchSize() { return fetchSize; }
    public void setFetchSize(int rows) { fetchSize = rows; }
}
