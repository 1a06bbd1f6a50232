/*
 * Wraps a query string for a request, along with a numeric query type code and a target data
 * source. getCategory and getOperation each translate the code through their own switch, so one
 * code yields a category and an operation independently. The data source is set directly, or
 * filled by initDataSource only while it is still empty. Subclasses supply fetchResult to fill a
 * QueryResult; getReader and close do nothing here unless overridden.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;

import java.io.BufferedReader;

public abstract class BaseRequest {
    protected String query;
    protected DataSourceType dataSource;
    /**
     * Boxed and null until setQueryType is called; getQueryType, getCategory and getOperation all
     * unbox it, so setQueryType must come first.
     */
    private Integer queryType;

    protected BaseRequest(String query) {
        this.query = query;
    }

    public String getQuery() {
        return this.query;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    public int getQueryType() {
        return this.queryType;
    }

    /**
     * @return the category of command this object represents - one of {@link CommandCategory#DQL},
     * {@link CommandCategory#DML} or {@link CommandCategory#DDL}, or <b>null</b> if no commands match
     */
    public CommandCategory getCategory() {
        // queryType holds the numeric command code
        switch (this.queryType) {
        // Example: code 88 gives DDL here and DELETE in getOperation, while 25 gives DQL here but
        // falls to API there.
        case 4:
        case 55:
        case 88:
        case 623:
            return CommandCategory.DDL;
        case 25:
        case 251:
        case 319:
        case 898:
            return CommandCategory.DQL;
        case 79:
        case 135:
        case 166:
        case 303:
        case 903:
            return CommandCategory.DML;
        default:
            return null;
        }
    }

    public CommandType getOperation() {
        switch (queryType) {
        case 4:
        case 166:
        case 303:
        case 623:
        case 903:
            return CommandType.UPDATE;
        case 55:
        case 135:
            return CommandType.INSERT;
        case 79:
        case 88:
            return CommandType.DELETE;
        case 251:
        case 319:
        case 898:
            return CommandType.SELECT;
        // Unlisted codes map to API, so unlike getCategory this never returns null.
        default:
            return CommandType.API;
        }
    }

    public void setDataSource(DataSourceType dsType) {
        this.dataSource = dsType;
    }

    /**
     * Keeps any source already set by setDataSource, so a later default never overrides it.
     */
    public void initDataSource(DataSourceType defaultDsType) {
        if (this.dataSource == null) {
            this.dataSource = defaultDsType;
        }
    }

    public DataSourceType getDataSource() {
        return this.dataSource;
    }

    public BufferedReader getReader() {
        return null;
    }

    public abstract QueryResult fetchResult(Session session, AbstractPhoenixAdapter adapter, QueryResult queryResult);

    public void close() {

    }
}
