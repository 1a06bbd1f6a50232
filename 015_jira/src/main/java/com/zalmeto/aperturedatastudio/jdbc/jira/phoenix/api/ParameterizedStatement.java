package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

/**
 * Resolves the parameters of a result set's requests from the query's columns.
 */
public abstract class ParameterizedStatement
{
    /** The value a column's parameter takes when the query gives none. */
    public abstract String defaultValueOf(ColumnMetadata column);
}
