package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;

/**
 * The metadata of a result, as handed out by Result.getResultMeta: its columns and the table
 * they are read from.
 */
public interface ResultMetadata
{
    ColumnMetadata[] getColumns();

    QueryMetadata getTable();
}
