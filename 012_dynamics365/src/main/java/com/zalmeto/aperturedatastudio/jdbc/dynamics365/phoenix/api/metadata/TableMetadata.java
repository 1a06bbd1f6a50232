package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** A table as a query sees it; each view answers the table's own metadata. */
public interface TableMetadata extends Metadata
{
    Metadata getMetadata();

    Metadata getTable();

    Metadata getTableType();
}
