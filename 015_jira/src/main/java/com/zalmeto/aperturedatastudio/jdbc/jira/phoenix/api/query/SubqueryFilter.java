package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A condition on the rows of another query (IN or EXISTS with a subquery); requests cannot express it. */
public class SubqueryFilter extends QueryContext
{
    private final QueryStatement subquery;

    public SubqueryFilter(QueryStatement subquery)
    {
        super(FUNCTION);
        this.subquery = subquery;
    }

    public QueryStatement getSubquery()
    {
        return subquery;
    }

    @Override
    public ColumnMetadata getColumnMetadata()
    {
        return null;
    }

    @Override
    public Column getColumn()
    {
        return null;
    }

    @Override
    public void accept(ConditionVisitor visitor)
    {
    }

    @Override
    public void accept(QueryVisitor visitor)
    {
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
        visitor.visitUnsupported(this);
    }
}
