package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

import java.util.List;

/** Conditions joined by AND or OR. */
public abstract class GroupQuery extends QueryContext implements GroupCondition, Precedence
{
    private final QueryContext[] children;

    protected GroupQuery(int type, List<? extends QueryContext> children)
    {
        super(type);
        this.children = children.toArray(new QueryContext[0]);
    }

    @Override
    public int getChildCount()
    {
        return children.length;
    }

    @Override
    public QueryContext getChild(int index)
    {
        return children[index];
    }

    public int getCount()
    {
        return children.length;
    }

    public QueryContext getFilter(int index)
    {
        return children[index];
    }

    @Override
    public int getConditionCount()
    {
        return children.length;
    }

    @Override
    public QueryNode getCondition(int index)
    {
        return children[index];
    }

    /** A group compares no single column. */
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
}
