package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldPath;

/**
 * A column of a table: its name and the path of its value in the service's documents.
 */
public class Column implements ColumnMeta
{
    protected String name;
    protected FieldPath path;

    public Column(String name, FieldPath path)
    {
        this.name = name;
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public FieldPath getPath()
    {
        return path;
    }
}
