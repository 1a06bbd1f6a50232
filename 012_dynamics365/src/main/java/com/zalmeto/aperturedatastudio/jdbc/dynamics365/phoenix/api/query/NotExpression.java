package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/** NOT (operand). */
public class NotExpression extends UnaryExpression
{
    public NotExpression(QueryExpression operand)
    {
        super(operand);
    }

    @Override
    public int getKind()
    {
        return NOT;
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }
}
