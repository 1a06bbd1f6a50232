package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A boolean column as a condition of its own: the column is true. */
public class BooleanColumnFilter extends QueryContext implements BooleanCondition, IsFilter
{
    private final ColumnMetadata column;

    public BooleanColumnFilter(ColumnMetadata column)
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
        visitor.visitBoolean(this);
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit((IsFilter) this);
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
        visitor.visitBooleanColumn(this);
    }
}
