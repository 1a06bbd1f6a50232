package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/** operand IS NOT NULL. */
public class IsNotNullExpression extends UnaryExpression
{
    public IsNotNullExpression(QueryExpression operand)
    {
        super(operand);
    }

    @Override
    public int getKind()
    {
        return IS_NOT_NULL;
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }
}
