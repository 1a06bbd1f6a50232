package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;

/** A reference in a query to a column: the property it names and its SQL type. */
public class ColumnReference
{
    private final ColumnMetadata metadata;

    public ColumnReference(ColumnMetadata metadata)
    {
        this.metadata = metadata;
    }

    public ColumnMetadata getMetadata()
    {
        return metadata;
    }

    public int getDataType()
    {
        return metadata.getSqlType();
    }
}
