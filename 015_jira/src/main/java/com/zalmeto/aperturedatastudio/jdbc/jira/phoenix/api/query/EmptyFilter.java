package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A condition that no row meets, such as 1 = 0. */
public class EmptyFilter extends QueryContext implements EmptyCondition, IntentionallyEmptyFilter
{
    public EmptyFilter()
    {
        super(VALUE);
    }

    @Override
    public ColumnMetadata getColumnMetadata()
    {
        return null;
    }

    @Override
    public Column getColumn()
    {
        return null;
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
        visitor.visitEmpty(this);
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit((IntentionallyEmptyFilter) this);
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
    }
}
