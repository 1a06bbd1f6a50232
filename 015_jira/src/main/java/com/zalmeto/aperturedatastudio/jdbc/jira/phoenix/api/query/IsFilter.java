package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/** A boolean column that must be true, as the request builder reads it. */
public interface IsFilter
{
    ColumnMetadata getColumnMetadata();
}
