package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/** An aggregate function (COUNT, SUM, ...) over an operand. */
public class AggregateExpression implements QueryExpression
{
    private final String function;
    private final QueryExpression operand;

    public AggregateExpression(String function, QueryExpression operand)
    {
        this.function = function;
        this.operand = operand;
    }

    public QueryExpression getOperand()
    {
        return operand;
    }

    @Override
    public int getKind()
    {
        return AGGREGATE;
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }
}
