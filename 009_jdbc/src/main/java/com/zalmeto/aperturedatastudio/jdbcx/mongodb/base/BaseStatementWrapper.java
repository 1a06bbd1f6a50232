package com.zalmeto.aperturedatastudio.jdbcx.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/** A statement of a connection handle: result sets come back wrapped, tied to this statement. */
public class BaseStatementWrapper implements Statement {
    protected BaseConnectionWrapper connection;
    protected Statement statement;

    public BaseStatementWrapper() {
    }

    public BaseStatementWrapper(BaseConnectionWrapper connection, Statement statement) {
        init(connection, statement);
    }

    public void init(BaseConnectionWrapper connection, Statement statement) {
        this.connection = connection;
        this.statement = statement;
    }

    protected Statement statement() throws SQLException {
        if (connection.isClosed()) throw connection.exceptions.createException(6009);
        return statement;
    }

    protected ResultSet wrap(ResultSet rs) throws SQLException {
        return rs == null ? null : DriverNames.factory.createResultSetWrapper(this, rs, connection);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override public ResultSet executeQuery(String a0) throws SQLException { return wrap(statement().executeQuery(a0)); }
    @Override public int executeUpdate(String a0) throws SQLException { return statement().executeUpdate(a0); }
    @Override public void close() throws SQLException { statement().close(); }
    @Override public int getMaxFieldSize() throws SQLException { return statement().getMaxFieldSize(); }
    @Override public void setMaxFieldSize(int a0) throws SQLException { statement().setMaxFieldSize(a0); }
    @Override public int getMaxRows() throws SQLException { return statement().getMaxRows(); }
    @Override public void setMaxRows(int a0) throws SQLException { statement().setMaxRows(a0); }
    @Override public void setEscapeProcessing(boolean a0) throws SQLException { statement().setEscapeProcessing(a0); }
    @Override public int getQueryTimeout() throws SQLException { return statement().getQueryTimeout(); }
    @Override public void setQueryTimeout(int a0) throws SQLException { statement().setQueryTimeout(a0); }
    @Override public void cancel() throws SQLException { statement().cancel(); }
    @Override public SQLWarning getWarnings() throws SQLException { return statement().getWarnings(); }
    @Override public void clearWarnings() throws SQLException { statement().clearWarnings(); }
    @Override public void setCursorName(String a0) throws SQLException { statement().setCursorName(a0); }
    @Override public boolean execute(String a0) throws SQLException { return statement().execute(a0); }
    @Override public ResultSet getResultSet() throws SQLException { return wrap(statement().getResultSet()); }
    @Override public int getUpdateCount() throws SQLException { return statement().getUpdateCount(); }
    @Override public boolean getMoreResults() throws SQLException { return statement().getMoreResults(); }
    @Override public void setFetchDirection(int a0) throws SQLException { statement().setFetchDirection(a0); }
    @Override public int getFetchDirection() throws SQLException { return statement().getFetchDirection(); }
    @Override public void setFetchSize(int a0) throws SQLException { statement().setFetchSize(a0); }
    @Override public int getFetchSize() throws SQLException { return statement().getFetchSize(); }
    @Override public int getResultSetConcurrency() throws SQLException { return statement().getResultSetConcurrency(); }
    @Override public int getResultSetType() throws SQLException { return statement().getResultSetType(); }
    @Override public void addBatch(String a0) throws SQLException { statement().addBatch(a0); }
    @Override public void clearBatch() throws SQLException { statement().clearBatch(); }
    @Override public int[] executeBatch() throws SQLException { return statement().executeBatch(); }
    @Override public boolean getMoreResults(int a0) throws SQLException { return statement().getMoreResults(a0); }
    @Override public ResultSet getGeneratedKeys() throws SQLException { return wrap(statement().getGeneratedKeys()); }
    @Override public int executeUpdate(String a0, int a1) throws SQLException { return statement().executeUpdate(a0, a1); }
    @Override public int executeUpdate(String a0, int[] a1) throws SQLException { return statement().executeUpdate(a0, a1); }
    @Override public int executeUpdate(String a0, String[] a1) throws SQLException { return statement().executeUpdate(a0, a1); }
    @Override public boolean execute(String a0, int a1) throws SQLException { return statement().execute(a0, a1); }
    @Override public boolean execute(String a0, int[] a1) throws SQLException { return statement().execute(a0, a1); }
    @Override public boolean execute(String a0, String[] a1) throws SQLException { return statement().execute(a0, a1); }
    @Override public int getResultSetHoldability() throws SQLException { return statement().getResultSetHoldability(); }
    @Override public boolean isClosed() throws SQLException { return connection.isClosed() || statement.isClosed(); }
    @Override public void setPoolable(boolean a0) throws SQLException { statement().setPoolable(a0); }
    @Override public boolean isPoolable() throws SQLException { return statement().isPoolable(); }
    @Override public void closeOnCompletion() throws SQLException { statement().closeOnCompletion(); }
    @Override public boolean isCloseOnCompletion() throws SQLException { return statement().isCloseOnCompletion(); }
    @Override public <T> T unwrap(Class<T> a0) throws SQLException { return statement().unwrap(a0); }
    @Override public boolean isWrapperFor(Class<?> a0) throws SQLException { return statement().isWrapperFor(a0); }
}
