package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/** A reference to a column of an outer query. */
public class ReferenceExpression implements QueryExpression
{
    private final String name;

    public ReferenceExpression(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int getKind()
    {
        return REFERENCE;
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit(this);
    }
}
