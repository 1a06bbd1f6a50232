package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/** operand IS NULL. */
public class IsNullExpression extends UnaryExpression
{
    public IsNullExpression(QueryExpression operand)
    {
        super(operand);
    }

    @Override
    public int getKind()
    {
        return IS_NULL;
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }
}
