package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser.SqlKeywords;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ColumnMap;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.EntryIterator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The schemas of a database and their objects (HSQLDB's SchemaManager). The tables live in the
 * data source, so a schema here is a name: the system schemas, PUBLIC, and each schema of the
 * source the sessions use. schemaVersion goes up whenever the schemas change, which makes
 * statements compiled before out of date.
 */
public class Identifiers {

    private final Database database;
    private final Map<String, Names.NameSpace> schemas = new LinkedHashMap<String, Names.NameSpace>();
    private final Map<String, ColumnMap> tables = new LinkedHashMap<String, ColumnMap>();
    /** The routines by schema-qualified name: their name and compiled definition. */
    private final Map<String, Object[]> routines = new LinkedHashMap<String, Object[]>();
    private Names.NameSpace defaultSchema;
    private Session systemSession;
    public long schemaVersion;

    public Identifiers(Database database) {
        this.database = database;
    }

    /** Adds the system schemas. */
    public synchronized void initialise() {
        addSchema(Names.INFORMATION_SCHEMA.name);
        addSchema(database.isLowerCaseIdentifiers() ? "system_lobs" : "SYSTEM_LOBS");
    }

    /** Makes PUBLIC, or public with lower-case identifiers, the default schema. */
    public synchronized void initialiseObjects() {
        defaultSchema = addSchema(database.isLowerCaseIdentifiers() ? "public" : "PUBLIC");
        database.names.setCurrentNameSpace(defaultSchema);
    }

    /** The objects a new database starts with: its default schema. */
    public synchronized void createDefaults() {
        if (defaultSchema == null) {
            initialiseObjects();
        }
    }

    /** The session schema operations of the database itself run in. */
    public synchronized void registerSession(Session session) {
        systemSession = session;
    }

    public synchronized void release() {
        schemas.clear();
        tables.clear();
        routines.clear();
        defaultSchema = null;
        systemSession = null;
        schemaVersion++;
    }

    public synchronized Names.NameSpace getDefaultSchema() {
        return defaultSchema;
    }

    /** The schema of the name, null when the database has none of that name. */
    public synchronized Names.NameSpace findSchema(String name) {
        return schemas.get(name);
    }

    /** The schema of the name; a schema of the data source is added on first use. */
    public synchronized Names.NameSpace getSchema(String name) {
        if (name == null || name.isEmpty()) {
            throw SqlErrors.createWithArg(4850, String.valueOf(name));
        }
        Names.NameSpace schema = schemas.get(name);
        return schema != null ? schema : addSchema(name);
    }

    public synchronized String getSchemaName(String name) {
        return getSchema(name).name;
    }

    private Names.NameSpace addSchema(String name) {
        Names.NameSpace schema = schemas.get(name);
        if (schema == null) {
            schema = new Names.NameSpace(name, !name.equals(name.toUpperCase()), Names.SCHEMA, null);
            schemas.put(name, schema);
            tables.put(name, new ColumnMap());
            schemaVersion++;
        }
        return schema;
    }

    /** Registers a table of the data source in its schema, made from its metadata. */
    public synchronized ColumnCatalog addTable(DbTableMeta tableMeta) {
        String schemaName = tableMeta.getSchema().getName();
        getSchema(schemaName);
        ColumnCatalog table = new ColumnCatalog(database, tableMeta);
        tables.get(schemaName).put(tableMeta.getName(), table);
        schemaVersion++;
        return table;
    }

    /** The table of the name in the schema, null when none is registered; catalog is unused. */
    public synchronized ColumnCatalog find(String catalog, String name, String schemaName) {
        ColumnMap map = tables.get(schemaName);
        return map == null ? null : (ColumnCatalog) map.get(name);
    }

    /**
     * The table of the name in the schema; a table of the data source not registered yet is
     * registered from the source's metadata. Fails with 5501 when neither has it.
     */
    public synchronized ColumnCatalog resolve(Session session, String tableName, String schemaName) {
        ColumnCatalog table = find(null, tableName, schemaName);
        if (table == null) {
            DbTableMeta meta = database.metaDatabase == null ? null
                : database.metaDatabase.getMetaMap().getTableByName(schemaName, tableName);
            if (meta == null) {
                throw SqlErrors.createWithArg(5501, schemaName + "." + tableName);
            }
            table = addTable(meta);
        }
        return table;
    }

    /** The tables (kind 3, HSQLDB's SchemaObject.TABLE) registered, schema by schema. */
    public synchronized EntryIterator iterate(int kind) {
        List<Object> list = new ArrayList<Object>();
        if (kind == Catalog.TABLE) {
            for (ColumnMap map : tables.values()) {
                for (int i = 0; i < map.size(); i++) {
                    list.add(map.get(i));
                }
            }
        }
        return new EntryIterator(list.iterator());
    }

    /**
     * The routines of the name in the schema (kind MapKeys.PROCEDURE, HSQLDB's SchemaObject
     * ROUTINE); null when the schema has none of the name.
     */
    public synchronized CatalogObject find(String name, String schemaName, int kind) {
        Object[] entry = routines.get(schemaName + "." + name);
        if (entry == null) {
            return null;
        }
        return new StatementGroup((Names.NameSpace) entry[0], new CachedStatement[] {(CachedStatement) entry[1]});
    }

    /**
     * Adds a routine of the object kind (MapKeys.PROCEDURE, ...) to the schema under the name its
     * definition gives: the identifier after CREATE [OR REPLACE] PROCEDURE or FUNCTION.
     */
    public synchronized void addRoutine(Names.NameSpace schema, NativeStatement routine, int kind) {
        String[] words = routine.getSql().trim().split("[\\s(]+");
        int i = 1;
        if (words.length > 3 && words[1].equalsIgnoreCase("OR")) {
            i = 3;
        }
        if (words.length <= i + 1) {
            throw SqlErrors.createWithArg(5590, routine.getSql());
        }
        String name = words[i + 1];
        Names.NameSpace routineName = new Names.NameSpace(name, false, kind, schema);
        routines.put(schema.name + "." + name, new Object[] {routineName, routine});
        schemaVersion++;
    }

    /** The engine tables of the schema; empty for a schema of the data source. */
    public synchronized ColumnMap getTables(String schemaName) {
        ColumnMap map = tables.get(schemaName);
        return map == null ? new ColumnMap() : map;
    }

    /** The statements that recreate the schemas other than the system ones. */
    public synchronized String[] getSchemaStatements() {
        List<String> list = new ArrayList<String>();
        for (Names.NameSpace schema : schemas.values()) {
            String name = schema.name;
            if (name.equalsIgnoreCase(Names.INFORMATION_SCHEMA.name) || name.equalsIgnoreCase("SYSTEM_LOBS")
                || schema == defaultSchema) {
                continue;
            }
            list.add("CREATE SCHEMA " + schema.statementName + " AUTHORIZATION DBA");
        }
        return list.toArray(new String[0]);
    }

    /** The engine keeps no sequences of its own. */
    public String[] getSequenceStatements() {
        return new String[0];
    }

    /** The engine keeps no tables of its own: the tables are the data source's. */
    public String[] getTableStatements() {
        return new String[0];
    }

    public String[] getIndexStatements() {
        return new String[0];
    }

    /** The definitions of the routines. */
    public synchronized String[] getObjectStatements(boolean withoutIndexes) {
        List<String> list = new ArrayList<String>();
        for (Object[] routine : routines.values()) {
            list.add(((NativeStatement) routine[1]).getSql());
        }
        return list.toArray(new String[0]);
    }

    /**
     * Whether the name must be quoted in SQL for the database: it is a reserved word, is not a
     * regular identifier, or is not in the identifier case the database uses.
     */
    public static boolean needsQuotes(String name, ClientSession database) {
        if (name == null || name.isEmpty() || !Character.isLetter(name.charAt(0))) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return true;
            }
        }
        boolean lower = database instanceof Database && ((Database) database).isLowerCaseIdentifiers();
        String folded = lower ? name.toLowerCase() : name.toUpperCase();
        return !folded.equals(name) || SqlKeywords.isKeyword(name.toUpperCase());
    }
}
