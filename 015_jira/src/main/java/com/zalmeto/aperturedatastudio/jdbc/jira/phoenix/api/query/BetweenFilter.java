package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A column BETWEEN two values; request parameters cannot express it. */
public class BetweenFilter extends QueryContext
{
    private final ColumnReference operand;
    private final ValueNode low;
    private final ValueNode high;

    public BetweenFilter(ColumnMetadata column, ValueNode low, ValueNode high)
    {
        super(COLUMN);
        this.operand = new ColumnReference(column);
        this.low = low;
        this.high = high;
    }

    public ValueNode getLow()
    {
        return low;
    }

    public ValueNode getHigh()
    {
        return high;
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
