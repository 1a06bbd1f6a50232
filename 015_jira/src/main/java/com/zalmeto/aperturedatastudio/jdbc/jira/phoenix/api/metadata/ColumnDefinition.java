package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A column as two definitions of a table compare it: name, type, size and flags. */
public interface ColumnDefinition extends MetadataColumn
{
    String getTypeName();

    String getDefaultValue();

    boolean isNullable();
}
