package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A column IN a list of values. */
public class InFilter extends QueryContext implements InCondition
{
    private final ColumnReference operand;
    private final ValueNode[] values;

    public InFilter(ColumnMetadata column, ValueNode[] values)
    {
        super(IN);
        this.operand = new ColumnReference(column);
        this.values = values.clone();
    }

    @Override
    public ColumnReference getOperand()
    {
        return operand;
    }

    @Override
    public int getOperator()
    {
        return IN;
    }

    /** The value side: the first value of the list (every value is a VALUE node). */
    public QueryContext getComparison()
    {
        return values.length > 0 ? values[0] : new ValueNode(null);
    }

    public ColumnExpression getColumnExpression()
    {
        return new ColumnExpression(operand.getColumnMetadata());
    }

    public ColumnMetadata getMetadata()
    {
        return operand.getColumnMetadata();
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
    public Object[] getValues(Object source, Object valueType)
    {
        Object[] out = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            out[i] = values[i].getValue(valueType);
        return out;
    }

    /** The values as the statement gives them. */
    public Object[] getRawValues(Object source)
    {
        Object[] out = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            out[i] = values[i].getValue();
        return out;
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
        visitor.visitIn(this);
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
        visitor.visitIn(this);
    }
}
