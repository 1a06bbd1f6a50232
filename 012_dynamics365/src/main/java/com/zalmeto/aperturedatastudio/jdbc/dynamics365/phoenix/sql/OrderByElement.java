package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.parser.SortColumn;

/**
 * One ORDER BY element: the sort key (its first child), the direction and where nulls go. A
 * column reference is itself an element of type 2 with no children.
 */
public class OrderByElement implements SortColumn
{
    public static final int ASCENDING = 0;
    public static final int DESCENDING = 1;
    public static final int NULLS_DEFAULT = 0;

    private final int type;
    private final int columnIndex;
    private final int direction;
    private final int nullOrdering;
    private final SortColumn[] children;

    public OrderByElement(int type, int columnIndex, int direction, int nullOrdering, SortColumn... children)
    {
        this.type = type;
        this.columnIndex = columnIndex;
        this.direction = direction;
        this.nullOrdering = nullOrdering;
        this.children = children;
    }

    @Override
    public int getType()
    {
        return type;
    }

    @Override
    public int getColumnIndex()
    {
        return columnIndex;
    }

    public SortColumn[] getChildren()
    {
        return children;
    }

    public int getDirection()
    {
        return direction;
    }

    public int getNullOrdering()
    {
        return nullOrdering;
    }
}
