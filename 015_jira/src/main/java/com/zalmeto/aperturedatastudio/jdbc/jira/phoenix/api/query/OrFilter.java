package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import java.util.List;

/** Conditions of which one holds. */
public class OrFilter extends GroupQuery implements OrCondition, SetPrecedence
{
    public OrFilter(List<? extends QueryContext> children)
    {
        super(OR, children);
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
        visitor.visitOr(this);
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
        visitor.visit((SetPrecedence) this);
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
        visitor.visitOr(this);
    }
}
