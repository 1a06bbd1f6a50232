package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.BaseRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;

import java.util.Locale;

/**
 * A statement passed through to the data source as it stands: the session's store runs the SQL
 * text, and a query's rows are read from the store's result. A prepared statement keeps the
 * store's request, so each run binds the session's parameter values to it.
 */
public class NativeStatement extends CachedStatement {

    /** Statement kinds (HSQLDB's StatementTypes) the leading keyword selects. */
    static final int CALL = 7;
    static final int DELETE_WHERE = 19;
    static final int INSERT = 50;
    static final int UPDATE_WHERE = 82;
    static final int SELECT_CURSOR = 85;
    static final int MERGE = 128;
    static final int OTHER = 0;

    protected final String sql;
    protected AbstractPhoenixAdapter store;
    private BaseRequest request;

    public NativeStatement(String sql, AbstractPhoenixAdapter store) {
        super(kindOf(sql), groupOf(kindOf(sql)));
        this.sql = sql;
        this.store = store;
    }

    static int kindOf(String sql) {
        String word = leadingKeyword(sql);
        switch (word) {
            case "SELECT":
            case "WITH":
            case "SHOW":
            case "DESCRIBE":
            case "DESC":
            case "VALUES":
            case "LIST":
            case "LS":
                return SELECT_CURSOR;
            case "CALL":
            case "EXECUTE":
                return CALL;
            case "INSERT":
                return INSERT;
            case "UPDATE":
                return UPDATE_WHERE;
            case "DELETE":
                return DELETE_WHERE;
            case "MERGE":
                return MERGE;
            case "CREATE":
            case "ALTER":
            case "DROP":
            case "TRUNCATE":
            case "GRANT":
            case "REVOKE":
            case "COMMENT":
                return -1;
            default:
                return OTHER;
        }
    }

    private static int groupOf(int kind) {
        switch (kind) {
            case SELECT_CURSOR:
            case CALL:
                return X_SQL_DATA;
            case INSERT:
            case UPDATE_WHERE:
            case DELETE_WHERE:
            case MERGE:
                return X_SQL_DATA_CHANGE;
            case -1:
                return X_SQL_SCHEMA_DEFINITION;
            default:
                return 0;
        }
    }

    /** The first word of the text in upper case, after blanks, comments and an opening '{'. */
    static String leadingKeyword(String sql) {
        if (sql == null) {
            return "";
        }
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c) || c == '{' || c == '(') {
                i++;
            } else if (sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? n : end + 1;
            } else if (sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else {
                break;
            }
        }
        int start = i;
        while (i < n && Character.isLetter(sql.charAt(i))) {
            i++;
        }
        return sql.substring(start, i).toUpperCase(Locale.ROOT);
    }

    public String getSql() {
        return sql;
    }

    /** The store the statement runs on: its own, or the one of the session's current schema. */
    protected AbstractPhoenixAdapter storeFor(Session session) {
        if (store == null) {
            store = session.getDefaultStore();
        }
        return store;
    }

    /** Prepares the text on the store and takes the result and parameter metadata it reports. */
    public void prepare(Session session) {
        AbstractPhoenixAdapter target = storeFor(session);
        request = target.getPassthruStatement(sql);
        QueryResult prepared = target.prepareNativeDQML(session, request, sql);
        if (prepared.isError()) {
            throw new SqlException(prepared.getException(), prepared.getErrorText(), prepared.getSqlState(),
                prepared.getErrorCode());
        }
        resultMeta = prepared.metaData;
        if (prepared.parameterMetaData != null) {
            parameterMeta = prepared.parameterMetaData;
        }
    }

    @Override
    public QueryResult executeNative(Session session) {
        AbstractPhoenixAdapter target = storeFor(session);
        return run(session, target, request != null ? request : target.getPassthruStatement(sql));
    }

    /** Runs the request through the store; a query's rows are read from the request's result. */
    protected QueryResult run(Session session, AbstractPhoenixAdapter target, BaseRequest run) {
        QueryResult result = target.executeNativeDQML(session, run, sql);
        if (result.isDataResult() && result.getNavigator() == null) {
            result = run.fetchResult(session, target, result);
        }
        return result;
    }
}
