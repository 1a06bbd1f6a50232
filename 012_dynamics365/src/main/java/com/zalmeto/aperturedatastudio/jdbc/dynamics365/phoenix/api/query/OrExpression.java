package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/** The OR of its operands. */
public class OrExpression extends CompoundExpression
{
    public OrExpression(QueryExpression first, QueryExpression second)
    {
        super(first, second);
    }

    @Override
    public int getKind()
    {
        return OR;
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }
}
