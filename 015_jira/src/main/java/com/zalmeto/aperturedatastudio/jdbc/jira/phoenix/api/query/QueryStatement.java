package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.RequestContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.Result;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.QueryFeatures;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.TableReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A query of one table as the engine hands it to a driver: the columns it selects, its condition,
 * the table it reads, the statements of the child tables it joins, and the result it fills.
 */
public class QueryStatement extends SelectQuery implements ResultMetadata
{
    private final TableReference table;
    private final ColumnMetadata[] columns;
    private final QueryContext condition;
    private final QueryFeatures features;
    private final Result result;
    private final List<QueryStatement> children = new ArrayList<>();
    /** The row window of the query, such as an OffsetLimit, or null. */
    private Object pagination;

    public QueryStatement(RequestContext context, TableReference table, ColumnMetadata[] columns, QueryContext condition,
            QueryFeatures features, Result result)
    {
        super(context, columnsOf(columns));
        this.table = table;
        this.columns = columns.clone();
        this.condition = condition;
        this.features = features;
        this.result = result;
    }

    private static List<Column> columnsOf(ColumnMetadata[] columns)
    {
        List<Column> list = new ArrayList<>(columns.length);
        for (ColumnMetadata c : columns)
            list.add(c.getColumn());
        return list;
    }

    /** The select query of the statement: the statement itself. */
    public QueryStatement getQuery()
    {
        return this;
    }

    /** The metadata of the statement's result: its columns and table. */
    public ResultMetadata getMetadata()
    {
        return this;
    }

    @Override
    public ColumnMetadata[] getColumns()
    {
        return columns.clone();
    }

    @Override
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

    public TableReference getTableReference()
    {
        return table;
    }

    @Override
    public QueryMetadata getTable()
    {
        return table == null ? null : table.getTable();
    }

    /** The table the statement reads, as request paths are resolved for it. */
    public QueryMetadata getTarget()
    {
        return getTable();
    }

    /** The condition of the statement, or null. */
    public QueryContext getCondition()
    {
        return condition;
    }

    /** The condition of the statement, or null; the same as getCondition. */
    public QueryContext getQueryContext()
    {
        return condition;
    }

    public QueryFeatures getFeatures()
    {
        return features;
    }

    public Result getResult()
    {
        return result;
    }

    public Object getPagination()
    {
        return pagination;
    }

    public void setPagination(Object pagination)
    {
        this.pagination = pagination;
    }

    /** Adds the statement of a child table read with this one. */
    public void addChild(QueryStatement child)
    {
        children.add(child);
    }

    public int getChildCount()
    {
        return children.size();
    }

    public QueryStatement getChild(int index)
    {
        return children.get(index);
    }
}
