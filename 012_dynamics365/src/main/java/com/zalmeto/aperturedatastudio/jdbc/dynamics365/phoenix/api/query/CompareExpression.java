package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;

/** A comparison (kinds 21..27) of a column with a value. */
public class CompareExpression implements QueryExpression
{
    private final int operator;
    private final QueryExpression left;
    private final ParameterSource right;

    public CompareExpression(int operator, QueryExpression left, ParameterSource right)
    {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public int getOperator()
    {
        return operator;
    }

    @Override
    public int getKind()
    {
        return operator;
    }

    public QueryExpression getOperand()
    {
        return left;
    }

    public QueryExpression getExpression()
    {
        return left;
    }

    public PropertyExpression getLeftOperand()
    {
        return (PropertyExpression) left;
    }

    /** The value compared with; the type, when a ValueType, is the type wanted. */
    public Object getValue(Object context, Object type)
    {
        return type instanceof ValueType ? right.getValue(null, (ValueType) type) : right.getValue(null);
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }
}
