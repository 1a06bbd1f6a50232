package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/**
 * A node of a query's condition tree as the request builders see it. Its type is a node code: a
 * column reference, a comparison (= >= > < <= != LIKE), AND, OR, IN, a value, or a function.
 */
public abstract class QueryContext extends QueryNode
{
    public static final int COLUMN = 1;
    public static final int EQ = 21;
    public static final int GE = 22;
    public static final int GT = 23;
    public static final int LT = 24;
    public static final int LE = 25;
    public static final int NE = 26;
    public static final int LIKE = 27;
    public static final int AND = 28;
    public static final int OR = 29;
    public static final int IN = 30;
    public static final int VALUE = 34;
    public static final int FUNCTION = 40;

    protected final int type;

    protected QueryContext(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    /** The operator code of a comparison or IN node; the node code of any other node. */
    public int getOperator()
    {
        return type;
    }

    /** The column the node compares, or null for a node without one (a group, a value). */
    public abstract ColumnMetadata getColumnMetadata();

    public abstract void accept(QueryVisitor visitor);

    public abstract void accept(FilterVisitor visitor);
}
