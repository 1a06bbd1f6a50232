package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Database;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;

/** A table as a change (insert, update, delete) or a row count names it. */
public class MetadataEntity
{
    private final QueryMetadata table;

    public MetadataEntity(QueryMetadata table)
    {
        this.table = table;
    }

    public QueryMetadata getTableMetadata()
    {
        return table;
    }

    public String getName()
    {
        return table.getName();
    }

    public Database getSchema()
    {
        return table.getSchema();
    }

    public Column[] getColumns()
    {
        return table.getColumns();
    }
}
