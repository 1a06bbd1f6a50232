package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A column LIKE a pattern; filter visitors cannot send it. */
public class LikeFilter extends ColumnFilter
{
    public LikeFilter(ColumnMetadata column, ValueNode pattern)
    {
        super(LIKE, column, pattern);
    }

    @Override
    public void accept(FilterVisitor visitor)
    {
        visitor.visitUnsupported(this);
    }
}
