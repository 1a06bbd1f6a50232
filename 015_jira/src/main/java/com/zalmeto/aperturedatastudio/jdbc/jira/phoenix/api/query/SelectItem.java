package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/**
 * An item of a query's select list.
 */
public class SelectItem
{
    private final ColumnMetadata column;

    public SelectItem(ColumnMetadata column)
    {
        this.column = column;
    }

    public ColumnMetadata getColumn()
    {
        return column;
    }
}
