package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.TableMetadata;

/** A table named in a SQL statement, bound to the table metadata it names. */
public class SqlTable
{
    private final String name;
    private final TableMetadata metadata;

    public SqlTable(String name, TableMetadata metadata)
    {
        this.name = name;
        this.metadata = metadata;
    }

    public String getName()
    {
        return name;
    }

    public Metadata getMetadata()
    {
        return metadata.getMetadata();
    }

    public TableMetadata getTableMetadata()
    {
        return metadata;
    }
}
