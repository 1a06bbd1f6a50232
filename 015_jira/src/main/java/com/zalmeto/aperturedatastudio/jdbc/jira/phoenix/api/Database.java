package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataPackage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.BaseType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A schema of a database: a named, ordered set of tables. */
public abstract class Database implements MetadataPackage
{
    protected final NativeDatabase database;
    protected String name;
    private boolean isDefault;
    private final List<QueryMetadata> tables = new ArrayList<>();
    /** The navigations (links from an entity to related ones) the service defines, by name. */
    private final java.util.Map<String, QueryMetadata> navigations = new java.util.LinkedHashMap<>();

    protected Database(NativeDatabase database)
    {
        this.database = database;
    }

    public NativeDatabase getDatabase()
    {
        return database;
    }

    /** The driver the schema's database belongs to, or null for a detached schema. */
    public DriverFactory getFactory()
    {
        return database == null ? null : database.getFactory();
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    /** Adds the table to the schema and makes the schema its owner. */
    public void addTable(QueryMetadata table)
    {
        table.schema = this;
        tables.add(table);
    }

    /** Records a navigation of the service: the named link to the given table. */
    public void addNavigation(QueryMetadata table, String name)
    {
        navigations.put(name, table);
    }

    @Override
    public int getNavigationCount()
    {
        return navigations.size();
    }

    /** Replaces the schema's tables. */
    public void setTables(List<? extends com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataTable> tables)
    {
        this.tables.clear();
        for (com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataTable t : tables)
            addTable((QueryMetadata) t);
    }

    /** The registry of the types the schema's columns use, or null for a detached schema. */
    public BaseType<?> getDialect()
    {
        DriverFactory f = getFactory();
        return f == null ? null : f.getTypeFactory();
    }

    @Override
    public List<QueryMetadata> getTables()
    {
        return Collections.unmodifiableList(tables);
    }

    @Override
    public int getTableCount()
    {
        return tables.size();
    }

    public QueryMetadata getTable(int index)
    {
        return tables.get(index);
    }

    @Override
    public QueryMetadata getTableAt(int index)
    {
        return tables.get(index);
    }

    /** The table of that name, or null. */
    @Override
    public QueryMetadata getTable(String name)
    {
        for (QueryMetadata t : tables)
            if (t.getName() != null && t.getName().equals(name))
                return t;
        return null;
    }

    /** The table of that name, matched exactly first and then ignoring case, or null. */
    public QueryMetadata findTable(String name)
    {
        QueryMetadata t = getTable(name);
        if (t == null)
            for (QueryMetadata c : tables)
                if (c.getName() != null && c.getName().equalsIgnoreCase(name))
                    return c;
        return t;
    }
}
