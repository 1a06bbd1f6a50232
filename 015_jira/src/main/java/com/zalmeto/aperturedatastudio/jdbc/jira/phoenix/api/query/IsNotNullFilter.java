package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A column IS NOT NULL. */
public class IsNotNullFilter extends IsNullFilter implements IsNotNullCondition
{
    public IsNotNullFilter(ColumnMetadata column)
    {
        super(column);
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
        visitor.visitIsNotNull(this);
    }
}
