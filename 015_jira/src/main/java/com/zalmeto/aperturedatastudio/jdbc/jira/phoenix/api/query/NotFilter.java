package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A negated condition. */
public class NotFilter extends QueryContext implements NotCondition, MinusPrecedence
{
    private final QueryContext operand;

    public NotFilter(QueryContext operand)
    {
        super(operand.getType());
        this.operand = operand;
    }

    @Override
    public QueryContext getOperand()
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
        visitor.visitNot(this);
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit((MinusPrecedence) this);
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
        visitor.visitUnsupported(this);
    }
}
