package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.dbinfo;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableRelation;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.BaseTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Catalog;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.QueryTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ColumnList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import org.json.JSONObject;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.List;

/**
 * The tables of INFORMATION_SCHEMA (after HSQLDB's DatabaseInformation): the JDBC metadata of the
 * catalog's tables, columns, keys, schemas and types, made afresh for each statement that reads
 * them; unqualified, _CONFIGURATION is the schema map's configuration. SYSTEM_CROSSREFERENCE holds the map's parent/child relations (a child table's key starts
 * with its parent's key). The _INTERNAL variants are the same tables; NORMALIZATION_TYPE (of a nested table) and a column's UIMETA come
 * from the schema map.
 */
public class SystemTables {

    static final SqlTypes TEXT = SqlTypes.TEXT_TYPE;
    static final SqlTypes INT = SqlTypes.INTEGER_TYPE;
    static final SqlTypes SMALLINT = SqlTypes.fromJdbcType(Types.SMALLINT);
    static final SqlTypes BOOLEAN = SqlTypes.fromJdbcType(Types.BOOLEAN);
    static final SqlTypes BIGINT = SqlTypes.DEFAULT_KEY_TYPE;

    static final String[] TABLE_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
            "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION", "NORMALIZATION_TYPE", "UIMETA"};
    static final String[] COLUMN_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
            "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
            "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG",
            "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN", "UIMETA"};
    static final SqlTypes[] COLUMN_TYPES = {TEXT, TEXT, TEXT, TEXT, INT, TEXT, INT, INT, INT, INT, INT, TEXT, TEXT, INT, INT,
            INT, INT, TEXT, TEXT, TEXT, TEXT, SMALLINT, TEXT, TEXT, TEXT};
    static final String[] KEY_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"};
    static final SqlTypes[] KEY_TYPES = {TEXT, TEXT, TEXT, TEXT, SMALLINT, TEXT};
    static final String[] INDEX_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER",
            "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION"};
    static final SqlTypes[] INDEX_TYPES = {TEXT, TEXT, TEXT, BOOLEAN, TEXT, TEXT, SMALLINT, SMALLINT, TEXT, TEXT, BIGINT, BIGINT, TEXT};
    static final String[] REFERENCE_COLUMNS = {"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT",
            "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME",
            "DEFERRABILITY"};
    static final SqlTypes[] REFERENCE_TYPES = {TEXT, TEXT, TEXT, TEXT, TEXT, TEXT, TEXT, TEXT, SMALLINT, SMALLINT, SMALLINT,
            TEXT, TEXT, SMALLINT};
    static final String[] TYPEINFO_COLUMNS = {"TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX",
            "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE",
            "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
            "NUM_PREC_RADIX"};
    static final SqlTypes[] TYPEINFO_TYPES = {TEXT, INT, INT, TEXT, TEXT, TEXT, SMALLINT, BOOLEAN, SMALLINT, BOOLEAN, BOOLEAN,
            BOOLEAN, TEXT, SMALLINT, SMALLINT, INT, INT, INT};
    static final int[] TYPES = {Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL,
            Types.NUMERIC, Types.REAL, Types.DOUBLE, Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.BINARY,
            Types.VARBINARY, Types.LONGVARBINARY, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.BLOB, Types.CLOB};

    private final Catalog catalog;

    public SystemTables(Catalog catalog) {
        this.catalog = catalog;
    }

    /** The system table of that name, filled for the session, or null when there is none. */
    public BaseTable getTable(SqlSession session, String name) {
        switch (name) {
            case "SYSTEM_TABLES":
            case "SYSTEM_TABLES_INTERNAL":
                return tables(session, name);
            case "SYSTEM_COLUMNS":
            case "SYSTEM_COLUMNS_INTERNAL":
                return columns(session, name);
            case "SYSTEM_PRIMARYKEYS":
                return primaryKeys(session, name);
            case "SYSTEM_INDEXINFO":
                return indexInfo(session, name);
            case "SYSTEM_CROSSREFERENCE":
                return crossReference(session, name);
            case "SYSTEM_SCHEMAS": {
                QueryTable t = table(name, new String[] {"TABLE_SCHEM", "TABLE_CATALOG", "IS_DEFAULT"},
                        new SqlTypes[] {TEXT, TEXT, BOOLEAN}, session);
                PersistHandle store = t.getStore(session);
                String defaultSchema = catalog.schemaManager.getDefaultSchemaName().name;
                for (String schema : schemaNames()) {
                    t.insert(session, store, new Object[] {schema, catalogName(), schema.equals(defaultSchema)});
                }
                return t;
            }
            case "SYSTEM_TABLETYPES": {
                QueryTable t = table(name, new String[] {"TABLE_TYPE"}, new SqlTypes[] {TEXT}, session);
                PersistHandle store = t.getStore(session);
                t.insert(session, store, new Object[] {"SYSTEM TABLE"});
                t.insert(session, store, new Object[] {"TABLE"});
                return t;
            }
            case "SYSTEM_TYPEINFO":
                return typeInfo(session, name);
            case "_CONFIGURATION": {
                // one row: the schema map's native model, serialized as its .native file holds it
                QueryTable t = table(name, new String[] {"ID", "CONTENT"}, new SqlTypes[] {INT, TEXT}, session);
                java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
                catalog.metadataSource.getMetaMap().getNativeMetaData().persistToStream(content);
                t.insert(session, t.getStore(session), new Object[] {1, content.toString(java.nio.charset.StandardCharsets.UTF_8)});
                return t;
            }
            default:
                return null;
        }
    }

    /** None: the map's tables are named by schema alone, as the driver's metadata (no catalogs) reports. */
    private String catalogName() {
        return null;
    }

    private java.util.Set<String> schemaNames() {
        java.util.Set<String> names = new java.util.TreeSet<>();
        names.add(catalog.schemaManager.getDefaultSchemaName().name);
        names.add("INFORMATION_SCHEMA");
        for (BaseTable table : tables()) {
            names.add(table.getName().getSchemaName());
        }
        return names;
    }

    private List<BaseTable> tables() {
        List<BaseTable> list = new java.util.ArrayList<>();
        java.util.Iterator<Object> it = catalog.schemaManager.ofKind(9);
        while (it.hasNext()) {
            list.add((BaseTable) it.next());
        }
        return list;
    }

    /** An empty engine table of the columns, with its store for the session. */
    private QueryTable table(String name, String[] names, SqlTypes[] types, SqlSession session) {
        ColumnRef tableName = new ColumnRef(name, false, 3);
        tableName.table = new ColumnRef("INFORMATION_SCHEMA", false, 2);
        ColumnList columns = new ColumnList();
        for (int i = 0; i < names.length; i++) {
            ColumnRef columnName = new ColumnRef(names[i], false, 9);
            columnName.table = tableName;
            columns.add(names[i], new ColumnInfo(columnName, types[i], true, false, null));
        }
        QueryTable table = new QueryTable(catalog, tableName, 2, types, columns, new int[0]);
        table.store = new PersistHandle(table);
        return table;
    }

    private static SqlTypes[] text(int n) {
        SqlTypes[] types = new SqlTypes[n];
        java.util.Arrays.fill(types, TEXT);
        return types;
    }

    private QueryTable tables(SqlSession session, String name) {
        QueryTable t = table(name, TABLE_COLUMNS, text(TABLE_COLUMNS.length), session);
        PersistHandle store = t.getStore(session);
        for (BaseTable table : tables()) {
            TableMeta meta = table.getMetadata();
            boolean nested = meta != null && meta.isNested() && meta.getOptions() != null;
            t.insert(session, store, new Object[] {catalogName(), table.getName().getSchemaName(), table.getName().name, "TABLE",
                    null, null, null, null, null, null, nested ? meta.getOptions().name() : null, null});
        }
        for (String system : new String[] {"SYSTEM_COLUMNS", "SYSTEM_CROSSREFERENCE", "SYSTEM_INDEXINFO", "SYSTEM_PRIMARYKEYS",
                "SYSTEM_SCHEMAS", "SYSTEM_TABLES", "SYSTEM_TABLETYPES", "SYSTEM_TYPEINFO"}) {
            t.insert(session, store, new Object[] {catalogName(), "INFORMATION_SCHEMA", system, "SYSTEM TABLE",
                    null, null, null, null, null, null, null, null});
        }
        return t;
    }

    private QueryTable columns(SqlSession session, String name) {
        QueryTable t = table(name, COLUMN_COLUMNS, COLUMN_TYPES, session);
        PersistHandle store = t.getStore(session);
        for (BaseTable table : tables()) {
            TableMeta meta = table.getMetadata();
            for (int i = 0; i < table.getColumnCount(); i++) {
                ColumnInfo column = table.getColumnInfo(i);
                MetaPath path = meta == null || i >= meta.getColumnCount() ? null : meta.getColumn(i).getMetaPath();
                SqlTypes type = column.valueType();
                boolean nullable = column.isNullable();
                t.insert(session, store, new Object[] {catalogName(), table.getName().getSchemaName(), table.getName().name,
                        column.getName().name, type.getJdbcTypeCode(), type.getTypeName(), type.getJDBCPrecision(), null,
                        type.isNumber() ? type.getJDBCScale() : null, type.isNumber() ? 10 : null,
                        nullable ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls, null,
                        column.getDefaultValue() == null ? null : String.valueOf(column.getDefaultValue()),
                        type.getJdbcTypeCode(), null, type.isCharacter() || type.isBinary() ? type.getJDBCPrecision() : null,
                        i + 1, nullable ? "YES" : "NO", null, null, null, null, "NO", "NO", uiMeta(path)});
            }
        }
        return t;
    }

    /** The UI metadata of a column of the map as JSON object text: its native path, when it has one ({} without). */
    private static String uiMeta(MetaPath path) {
        JSONObject json = new JSONObject();
        if (path != null) {
            json.put("metaPath", path.toUnquotedString());
        }
        return json.toString();
    }

    private QueryTable primaryKeys(SqlSession session, String name) {
        QueryTable t = table(name, KEY_COLUMNS, KEY_TYPES, session);
        PersistHandle store = t.getStore(session);
        for (BaseTable table : tables()) {
            int[] key = table.getPrimaryKey();
            for (int k = 0; key != null && k < key.length; k++) {
                t.insert(session, store, new Object[] {catalogName(), table.getName().getSchemaName(), table.getName().name,
                        table.getColumnInfo(key[k]).getName().name, k + 1, primaryKeyName(table)});
            }
        }
        return t;
    }

    private static String primaryKeyName(BaseTable table) {
        ColumnRef name = table.getPrimaryIndex() == null ? null : table.getPrimaryIndex().getName();
        return name == null ? "SYS_PK_" + table.getName().name : name.name;
    }

    /**
     * A row per key column of each relation of the map whose child is a table nested in the parent's
     * data (the map also relates two tables of equal keys the other way round), both in the catalog.
     */
    private QueryTable crossReference(SqlSession session, String name) {
        QueryTable t = table(name, REFERENCE_COLUMNS, REFERENCE_TYPES, session);
        PersistHandle store = t.getStore(session);
        java.util.Map<TableMeta, BaseTable> byMeta = new java.util.IdentityHashMap<>();
        java.util.Set<MetaMap> maps = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (BaseTable table : tables()) {
            if (table.getMetadata() != null && table.getMetadata().getCatalog() != null) {
                byMeta.put(table.getMetadata(), table);
                maps.add(table.getMetadata().getMetaMap());
            }
        }
        for (MetaMap map : maps) {
            for (int r = 0; map != null && r < map.getRelationshipCount(); r++) {
                TableRelation relation = map.getRelationship(r);
                BaseTable parent = byMeta.get(relation.getLeftMeta());
                BaseTable child = byMeta.get(relation.getRightMeta());
                MetaPath childPath = relation.getRightMeta().getBasePath(), parentPath = relation.getLeftMeta().getBasePath();
                if (parent == null || child == null || childPath == null
                        || parentPath != null && (childPath.getDepth() <= parentPath.getDepth() || !childPath.startsWith(parentPath))) {
                    continue;
                }
                int deleteRule = relation.getRelationship().isCascadeDelete()
                        ? DatabaseMetaData.importedKeyCascade : DatabaseMetaData.importedKeyNoAction;
                for (int k = 0; k < relation.getKeyCount(); k++) {
                    t.insert(session, store, new Object[] {catalogName(), parent.getName().getSchemaName(), parent.getName().name,
                            parent.getColumnInfo(relation.getParentKeyColumn(k).getIndex()).getName().name, catalogName(),
                            child.getName().getSchemaName(), child.getName().name,
                            child.getColumnInfo(relation.getChildKeyColumn(k).getIndex()).getName().name, k + 1,
                            DatabaseMetaData.importedKeyNoAction, deleteRule, relation.getName(),
                            primaryKeyName(parent), DatabaseMetaData.importedKeyNotDeferrable});
                }
            }
        }
        return t;
    }

    private QueryTable indexInfo(SqlSession session, String name) {
        QueryTable t = table(name, INDEX_COLUMNS, INDEX_TYPES, session);
        PersistHandle store = t.getStore(session);
        for (BaseTable table : tables()) {
            int[] key = table.getPrimaryKey();
            for (int k = 0; key != null && k < key.length; k++) {
                t.insert(session, store, new Object[] {catalogName(), table.getName().getSchemaName(), table.getName().name,
                        false, catalogName(), primaryKeyName(table), (int) DatabaseMetaData.tableIndexOther, k + 1,
                        table.getColumnInfo(key[k]).getName().name, "A", null, null, null});
            }
        }
        return t;
    }

    private QueryTable typeInfo(SqlSession session, String name) {
        QueryTable t = table(name, TYPEINFO_COLUMNS, TYPEINFO_TYPES, session);
        PersistHandle store = t.getStore(session);
        for (int jdbcType : TYPES) {
            SqlTypes type = SqlTypes.fromJdbcType(jdbcType);
            boolean quoted = type.isCharacter() || type.isDateTime();
            t.insert(session, store, new Object[] {type.getTypeName(), jdbcType, type.getJDBCPrecision(),
                    quoted ? "'" : type.isBinary() ? "X'" : null, quoted || type.isBinary() ? "'" : null,
                    type.isCharacter() || type.isBinary() ? "LENGTH" : jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC ? "PRECISION,SCALE" : null,
                    DatabaseMetaData.typeNullable, type.isCharacter(), type.isSearchable() ? DatabaseMetaData.typeSearchable : DatabaseMetaData.typePredBasic,
                    !type.isNumber() ? null : !type.isSigned(), false, false, type.getTypeName(), 0,
                    type.isNumber() ? type.getMaxScale() : 0, jdbcType, null, type.isNumber() ? 10 : null});
        }
        return t;
    }
}
