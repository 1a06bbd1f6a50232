package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;

/**
 * A statement that returns the rows of a query (after HSQLDB's StatementQuery).
 */
public class QueryStatement extends CachedStatement {

    static final int SELECT = 85;

    public final SqlStatement sqlStatement;
    public final CacheBinding[] cacheBindings;

    QueryStatement(SqlStatement sqlStatement, ResultDescriptor parameters) {
        super(SELECT, GROUP_QUERY);
        this.sqlStatement = sqlStatement;
        this.cacheBindings = sqlStatement.getCacheBindings();
        this.rowDescriptor = parameters;
        this.resultDescriptor = sqlStatement.describe(sqlStatement instanceof ScanStatement ? ((ScanStatement) sqlStatement).selectList : null);
    }

    @Override
    public QueryResult execute(SqlSession session) {
        QueryResult result = sqlStatement.openResult(session, session.state.maxRows);
        result.valueData = new PreparedHandle(sqlStatement);
        return result;
    }
}
