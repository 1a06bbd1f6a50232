package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** The column side of a filter, as a filter visitor reads it; visiting it adds nothing. */
public class ColumnExpression
{
    private final ColumnMetadata column;

    public ColumnExpression(ColumnMetadata column)
    {
        this.column = column;
    }

    public ColumnMetadata getColumn()
    {
        return column;
    }

    public void accept(FilterVisitor visitor)
    {
    }
}
