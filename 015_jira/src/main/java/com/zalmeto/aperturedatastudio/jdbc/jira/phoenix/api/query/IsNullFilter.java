package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A column IS NULL; request parameters cannot express it, so the request builder skips it. */
public class IsNullFilter extends QueryContext implements IsNullCondition
{
    private final ColumnReference operand;

    public IsNullFilter(ColumnMetadata column)
    {
        super(COLUMN);
        this.operand = new ColumnReference(column);
    }

    @Override
    public ColumnReference getOperand()
    {
        return operand;
    }

    @Override
    public ColumnMetadata getColumnMetadata()
    {
        return operand.getColumnMetadata();
    }

    @Override
    public Column getColumn()
    {
        return operand.getColumn();
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
        visitor.visitIsNull(this);
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
        visitor.visitUnsupported(this);
    }
}
