package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/** The catalog of a connection: the tables its packages load, found by name. */
public class MetaDatabase
{
    private final List<Metadata> tables = new ArrayList<>();

    public void addTable(Metadata table)
    {
        tables.add(table);
    }

    public List<Metadata> getTables()
    {
        return tables;
    }

    /** The table of the name, ignoring case, or null. */
    public Metadata findTable(String name)
    {
        for (Metadata table : tables)
        {
            if (table.getName().equalsIgnoreCase(name))
                return table;
        }
        return null;
    }
}
