package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import java.util.ArrayList;
import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.RequestContext;

/**
 * A select of one table as the query layer hands it to the service: the request it runs in and
 * the selected columns.
 */
public class SelectQuery
{
    private final RequestContext context;
    private final List<Column> columns;

    public SelectQuery(RequestContext context, List<Column> columns)
    {
        this.context = context;
        this.columns = new ArrayList<>(columns);
    }

    public RequestContext getContext()
    {
        return context;
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public Column getColumn(int index)
    {
        return columns.get(index);
    }
}
