package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;

/** A sort term of a query, as the OData v4 pushdown reads it. */
public interface OrderItem
{
    Column getColumn();

    boolean isDescending();
}
