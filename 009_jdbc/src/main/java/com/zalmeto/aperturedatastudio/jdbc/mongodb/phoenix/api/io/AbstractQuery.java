/*
 * Holds a query's text together with a numeric statement type and an optional server kind, and
 * derives from that type both a coarse category and a request operation. Subclasses supply
 * readResult, which turns an executed query into a QueryResult, and may override getReader and
 * close, whose defaults return null and do nothing. setStatementType must run before any of the
 * three type accessors.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;

import java.io.BufferedReader;

public abstract class AbstractQuery {
    protected DatabaseType serverType;

    protected String query;

    /**
     * Boxed so it stays null until setStatementType runs; the accessors below unbox it and throw
     * NullPointerException while it is still unset.
     */
    private Integer statementType;

    protected AbstractQuery(String paramString) {
        this.query = paramString;
    }

    public String getQuery() {
        return this.query;
    }

    public void setStatementType(int paramInt) {
        this.statementType = Integer.valueOf(paramInt);
    }

    public int getStatementType() {
        return this.statementType.intValue();
    }

    /**
     * Codes outside the three groups return null, so callers must allow for a missing category.
     */
    public QueryType getQueryType() {
        switch (this.statementType.intValue()) {
            case 25:
            case 251:
            case 319:
            case 898:
                return QueryType.DQL;

            case 79:
            case 135:
            case 166:
            case 303:
            case 903:
                return QueryType.DML;

            case 4:
            case 55:
            case 88:
            case 623:
                return QueryType.DDL;
        }

        return null;
    }

    /**
     * Independent of getQueryType: unmatched codes fall back to API, so this never returns null;
     * 25, for example, is DQL there but has no case here and gives API.
     */
    public RequestType getOperation() {
        switch (this.statementType.intValue()) {
            case 79:
            case 88:
                return RequestType.DELETE;

            case 251:
            case 319:
            case 898:
                return RequestType.SELECT;

            case 55:
            case 135:
                return RequestType.INSERT;

            case 4:
            case 166:
            case 303:
            case 623:
            case 903:
                return RequestType.UPDATE;
        }

        return RequestType.API;
    }

    public void setServerType(DatabaseType paramDatabaseType) {
        this.serverType = paramDatabaseType;
    }

    /**
     * Unlike setServerType, keeps any kind already set, so it only fills in a default.
     */
    public void initServerType(DatabaseType paramDatabaseType) {
        if (this.serverType == null) {
            this.serverType = paramDatabaseType;
        }
    }

    public DatabaseType getServerType() {
        return this.serverType;
    }

    public BufferedReader getReader() {
        return null;
    }

    public abstract QueryResult readResult(SqlSession paramSqlSession, AbstractDataAdapter paramAbstractDataAdapter, QueryResult paramQueryResult);

    public void close() {}
}
