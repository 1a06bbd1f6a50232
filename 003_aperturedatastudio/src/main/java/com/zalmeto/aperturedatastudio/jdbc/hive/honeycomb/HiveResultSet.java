package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ResultBase;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.SessionHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.BaseTransport;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The rows of a server operation. Rows come from FetchResults in blocks of the fetch size: the
 * handler reads each row into the column readers of the result's ColumnDescriptors, and getValue
 * returns those readers. rowCount is the index of the present row in its block.
 */
public class HiveResultSet extends ResultBase {
    public static final int DEFAULT_FETCH = 1000;

    /** The transport of the statement, and the handler that fetches the rows. */
    public BaseTransport sessionId;
    public ResponseHandler queryHandle;
    public ResponseHandler protocol;
    /** Rows left in the present block, and whether the server may have more blocks. */
    public int remaining;
    public boolean hasMore = true;
    public boolean resetDone;
    private boolean started;

    public HiveResultSet() {
    }

    public HiveResultSet(HoneycombStatement statement) {
        attach(statement);
        sessionId = statement.connection;
        queryHandle = protocol = statement.handler;
        result = statement.resultSet;
        setFetchSize(statement.fetchSize);
    }

    @Override
    public void attach(SessionHandler sessionHandler) {
        super.attach(sessionHandler);
        if (null == exceptions && sessionHandler instanceof HoneycombStatement) exceptions = ((HoneycombStatement) sessionHandler).exceptions;
    }

    private HiveConnection hive() {
        return (HiveConnection) statement.owner;
    }

    private ResponseHandler handler() {
        return protocol != null ? protocol : queryHandle;
    }

    @Override
    public boolean next(int bypassFetch) throws SQLException {
        ResponseHandler h = handler();
        if (exhausted || null == h) return false;
        HiveConnection c = hive();
        c.operationHelper = this;
        if (remaining > 0) {
            --remaining;
            ++rowCount;
            h.setDone(true);
            return true;
        }
        if (started && !hasMore) {
            exhausted = true;
            return false;
        }
        started = true;
        c.sessionHelper = this;
        int fetch = getFetchSize() > 0 ? getFetchSize() : DEFAULT_FETCH;
        rowCount = 0;
        hasMore = true;
        int rows = h.getColumnType(fetch);
        if (rows <= 0) {
            exhausted = true;
            return false;
        }
        remaining = rows - 1;
        if (rows > 1 && rows < fetch) hasMore = false;
        h.setDone(true);
        // A column-based reply reports its row count while the first row is read: none leaves -1.
        if (remaining < 0) {
            remaining = 0;
            exhausted = true;
            return false;
        }
        return true;
    }

    @Override
    public CommandHandler getValue(int column, int sqlType) throws SQLException {
        // A catalog call may answer with fewer columns than JDBC lists (GetColumns sends 23 of
        // the 24): the missing ones read as null.
        if (column > result.size()) return null;
        return (CommandHandler) ((ColumnDescriptor) result.get(column)).accessor;
    }

    /**
     * The shared read buffer is needed by another operation: the rows of the present block that
     * were not read yet are copied out first.
     */
    public void refill() throws SQLException {
        ResponseHandler h = handler();
        if (null != h && remaining > 0) remaining = h.bufferResultRows(this, remaining);
    }

    @Override
    public void close() throws SQLException {
        exhausted = true;
        HiveConnection c = hive();
        if (c.sessionHelper == this) c.sessionHelper = null;
        if (c.operationHelper == this) c.operationHelper = null;
    }

    private ResponseHandler statementHandler() {
        HoneycombStatement s = (HoneycombStatement) statement;
        // This statement was never prepared: its SHOW or DESCRIBE runs asynchronously when it can
        // be cancelled, and is waited for as a prepared one is (see HoneycombStatement.prepare).
        s.modifiesData = s.cancellable;
        return s.handler;
    }

    /**
     * Adds to list the names "show <what>" returns that match a JDBC pattern (% any run, _ any
     * char, \ escapes); exact takes the pattern as a plain name. A null pattern matches all.
     */
    protected int collectMatches(String what, ArrayList<String> list, String pattern, boolean exact) throws SQLException {
        ArrayList<String> all = new ArrayList<>();
        statementHandler().executeShow(what, all);
        int n = 0;
        for (String name : all) {
            if (null == pattern || (exact ? name.equalsIgnoreCase(pattern) : matches(name, pattern))) {
                list.add(name);
                n++;
            }
        }
        return n;
    }

    /** Describes a table: one entry per row in names, types and comments (the last two may be null). */
    protected int collectAll(String table, ArrayList<String> names, ArrayList<String> types, ArrayList<String> comments, boolean extended) throws SQLException {
        names.clear();
        if (null != types) types.clear();
        if (null != comments) comments.clear();
        return statementHandler().executeWithParams(table, names, types, comments, extended);
    }

    static boolean matches(String name, String pattern) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (ch == '\\' && i + 1 < pattern.length()) re.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (ch == '%') re.append(".*");
            else if (ch == '_') re.append('.');
            else re.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(name).matches();
    }
}
