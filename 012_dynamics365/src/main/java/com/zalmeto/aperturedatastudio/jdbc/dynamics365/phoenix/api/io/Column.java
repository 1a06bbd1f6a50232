package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.EntityType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.PropertyMetadata;

/**
 * A column of a result: a scalar property, a navigation to related entities or a complex value.
 * Each answers what it is; the others answer null.
 */
public interface Column
{
    /** The scalar property of the column; null for a navigation or a complex value. */
    default ColumnMetadata getColumnMetadata()
    {
        return null;
    }

    default ColumnMetadata getProperty()
    {
        return getColumnMetadata();
    }

    default ColumnMetadata getDefinition()
    {
        return getColumnMetadata();
    }

    /** The entity type a navigation column leads to; null for other columns. */
    default EntityType getEntityType()
    {
        return null;
    }

    /** The complex property a complex-value column reads; null for other columns. */
    default PropertyMetadata getPropertyMetadata()
    {
        return null;
    }
}
