package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;

/** What a field is defined in: a table, or a structure inside a table. */
public interface TableDefinition
{
    /** The table the field belongs to. */
    QueryMetadata getTable();
}
