package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

/** What a statement does beyond selecting columns: the operations it applies to fields. */
public class QueryFeatures
{
    public final FieldOperation[] fieldOperations;

    public QueryFeatures(FieldOperation... fieldOperations)
    {
        this.fieldOperations = fieldOperations.clone();
    }
}
