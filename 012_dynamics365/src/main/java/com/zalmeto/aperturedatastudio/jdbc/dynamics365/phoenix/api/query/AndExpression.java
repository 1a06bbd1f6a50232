package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/** The AND of its operands. */
public class AndExpression extends CompoundExpression
{
    public AndExpression(QueryExpression first, QueryExpression second)
    {
        super(first, second);
    }

    @Override
    public int getKind()
    {
        return AND;
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }
}
