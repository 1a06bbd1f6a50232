package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ResultMetadata;

/**
 * The metadata of a table a query reads: its name and label.
 */
public abstract class QueryMetadata implements ResultMetadata, com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataTable
{
    protected String name;
    protected String label;
    /** The page size the service prefers, or 0 for none. */
    protected int defaultFetchSize;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getDefaultFetchSize()
    {
        return defaultFetchSize;
    }

    public String getLabel()
    {
        return label;
    }
}
