package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.TableIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The schemas of a catalog with their tables and routines (after HSQLDB's SchemaManager).
 */
public class SchemaRegistry {

    /** The schema-object type of a schema name. */
    static final int SCHEMA = 2;

    private final Catalog catalog;
    private final Map<String, ColumnRef> schemas = new LinkedHashMap<>();
    private final List<BaseTable> tables = new CopyOnWriteArrayList<>();
    private final Map<String, CatalogEntry> objects = new LinkedHashMap<>();
    private ColumnRef defaultSchema;
    /** The clock time of the last change of a schema: statements compiled before it compile again. */
    public long schemaChangeTimestamp;

    SchemaRegistry(Catalog catalog) {
        this.catalog = catalog;
        String name = catalog.properties.getProperty("clouddefaultschema");
        defaultSchema = findOrAddSchema(name == null || name.isEmpty() ? "PUBLIC" : name);
    }

    synchronized ColumnRef findOrAddSchema(String name) {
        ColumnRef schema = schemas.get(name);
        if (schema == null) {
            schema = new ColumnRef(name, true, SCHEMA);
            schemas.put(name, schema);
            schemaChangeTimestamp = catalog.clock.now();
        }
        return schema;
    }

    /** The schema of that name; error 4850 when there is none. */
    public synchronized ColumnRef findSchema(String name) {
        ColumnRef schema = schemas.get(name);
        if (schema == null) {
            throw ErrorFactory.error(4850, name);
        }
        return schema;
    }

    public String findSchemaName(String name) {
        return findSchema(name).name;
    }

    public ColumnRef getDefaultSchemaName() {
        return defaultSchema;
    }

    void addTable(BaseTable table) {
        tables.add(table);
        schemaChangeTimestamp = catalog.clock.now();
    }

    void addObject(CatalogEntry entry) {
        synchronized (objects) {
            objects.put(key(entry.getName().name, entry.getName().getSchemaName(), entry.getType()), entry);
        }
        schemaChangeTimestamp = catalog.clock.now();
    }

    private static String key(String name, String schema, int type) {
        return schema + '\u0000' + name + '\u0000' + type;
    }

    /** The tables of the given table type. */
    public TableIterator ofKind(int kind) {
        List<BaseTable> found = new ArrayList<>();
        for (BaseTable table : tables) {
            if (table.type == kind) {
                found.add(table);
            }
        }
        Iterator<BaseTable> it = found.iterator();
        return new TableIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Object next() {
                return it.next();
            }
        };
    }

    /** The table of that name in the schema (the default schema when null), or null. */
    public BaseTable lookup(SqlSession session, String name, String schemaName) {
        String schema = schemaName == null ? defaultSchema.name : schemaName;
        for (BaseTable table : tables) {
            ColumnRef tableName = table.getName();
            if (tableName.name.equals(name) && tableName.getSchemaName().equals(schema)) {
                return table;
            }
        }
        return null;
    }

    /** The schema object of that name, schema and type, or null. */
    public CatalogEntry lookup(String name, String schemaName, int type) {
        synchronized (objects) {
            return objects.get(key(name, schemaName, type));
        }
    }

    /** All tables, for the system tables. */
    List<BaseTable> allTables() {
        return tables;
    }
}
