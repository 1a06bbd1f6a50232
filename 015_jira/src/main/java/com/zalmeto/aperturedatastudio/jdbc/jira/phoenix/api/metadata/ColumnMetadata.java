package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/**
 * A result column; its descriptor carries the column's name.
 */
public interface ColumnMetadata
{
    NamedElement getDescriptor();
}
