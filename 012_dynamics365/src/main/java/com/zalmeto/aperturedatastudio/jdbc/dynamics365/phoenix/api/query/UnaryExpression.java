package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/** An expression of one operand: NOT, IS NULL, IS NOT NULL. It is about its operand's column. */
public abstract class UnaryExpression implements QueryExpression
{
    private final QueryExpression operand;

    protected UnaryExpression(QueryExpression operand)
    {
        this.operand = operand;
    }

    public QueryExpression getExpression()
    {
        return operand;
    }

    public QueryExpression getOperand()
    {
        return operand;
    }

    @Override
    public ColumnReference getColumnRef()
    {
        return operand.getColumnRef();
    }
}
