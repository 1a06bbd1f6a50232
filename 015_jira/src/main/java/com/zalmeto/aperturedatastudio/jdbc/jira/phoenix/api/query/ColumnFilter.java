package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A column compared with a value: =, >=, >, <, <=, != (and LIKE, see LikeFilter). */
public class ColumnFilter extends QueryContext implements ComparisonCondition
{
    private final ColumnReference operand;
    private final ValueNode comparison;

    /** operator is the node code of the comparison (EQ ... LIKE). */
    public ColumnFilter(int operator, ColumnMetadata column, ValueNode value)
    {
        super(operator);
        this.operand = new ColumnReference(column);
        this.comparison = value;
    }

    @Override
    public ColumnReference getOperand()
    {
        return operand;
    }

    @Override
    public int getOperator()
    {
        return type;
    }

    /** The value side of the comparison. */
    public ValueNode getComparison()
    {
        return comparison;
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
    public Object getValue(Object source, Object valueType)
    {
        return comparison.getValue(valueType);
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
        visitor.visitComparison(this);
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
        visitor.visitComparison(this);
    }
}
