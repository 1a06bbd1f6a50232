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
    /** The row window of the query, such as an OffsetLimit, or null. */
    private Object pagination;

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

    public SelectItem getSelectItem(int index)
    {
        return new SelectItem(columns[index]);
    }

    public Object getPagination()
    {
        return pagination;
    }

    public void setPagination(Object pagination)
    {
        this.pagination = pagination;
    }

    public Result getResult()
    {
        return result;
    }
}
