package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.OrderByElement;

/** A sort term pushed down to the service: the column, the direction and the null ordering. */
public class OrderByItem implements OrderByTerm, OrderItem
{
    private final ColumnMetadata column;
    private final int direction;
    private final int nullOrdering;

    public OrderByItem(ColumnMetadata column, int direction, int nullOrdering)
    {
        this.column = column;
        this.direction = direction;
        this.nullOrdering = nullOrdering;
    }

    @Override
    public ColumnMetadata getColumn()
    {
        return column;
    }

    @Override
    public boolean isDescending()
    {
        return direction == OrderByElement.DESCENDING;
    }

    public int getNullOrdering()
    {
        return nullOrdering;
    }
}
