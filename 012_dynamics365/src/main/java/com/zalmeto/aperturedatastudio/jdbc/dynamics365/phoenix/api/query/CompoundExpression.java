package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

/** A logical combination (AND, OR) of conditions. */
public abstract class CompoundExpression extends CompositeExpression
{
    protected CompoundExpression(QueryExpression first, QueryExpression second)
    {
        super(first, second);
    }
}
