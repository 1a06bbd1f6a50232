package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/**
 * A result column; its descriptor carries the column's name.
 */
public interface ColumnMetadata
{
    NamedElement getDescriptor();

    /** The SQL type code (java.sql.Types) of the column. */
    int getTypeCode();
}
