package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.Result;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/**
 * A query as the engine hands it to a driver: the columns it selects and the result it fills.
 */
public class QueryStatement
{
    private final ColumnMetadata[] columns;
    private final Result result;

    public QueryStatement(ColumnMetadata[] columns, Result result)
    {
        this.columns = columns;
        this.result = result;
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public ColumnMetadata getColumnMetadata(int index)
    {
        return columns[index];
    }

    public Result getResult()
    {
        return result;
    }
}
