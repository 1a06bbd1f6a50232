package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.parser.ParseNode;

/** A table named in a statement; linked when another table's rows are read through it. */
public class TableReference extends ParseNode
{
    private final QueryMetadata table;
    private boolean linked;

    public TableReference(QueryMetadata table)
    {
        super(0);
        this.table = table;
    }

    public QueryMetadata getTable()
    {
        return table;
    }

    /** True when the reference names that table of that schema (names compared ignoring case). */
    public boolean matches(String schema, String name)
    {
        return table.getName() != null && table.getName().equalsIgnoreCase(name)
                && (schema == null || table.getSchema() != null && schema.equalsIgnoreCase(table.getSchema().getName()));
    }

    public boolean isLinked()
    {
        return linked;
    }

    public void setLinked(boolean linked)
    {
        this.linked = linked;
    }
}
