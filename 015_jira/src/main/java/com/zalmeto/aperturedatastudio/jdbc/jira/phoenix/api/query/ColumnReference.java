package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A column as the operand of a condition; visiting it adds nothing. */
public class ColumnReference extends QueryContext
{
    private final ColumnMetadata column;

    public ColumnReference(ColumnMetadata column)
    {
        super(COLUMN);
        this.column = column;
    }

    @Override
    public ColumnMetadata getColumnMetadata()
    {
        return column;
    }

    @Override
    public Column getColumn()
    {
        return column.getColumn();
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
    }
}
