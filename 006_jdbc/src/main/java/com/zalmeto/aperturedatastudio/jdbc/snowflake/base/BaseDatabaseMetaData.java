package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the driver's DatabaseMetaData. It holds the column layouts of the metadata result sets
 * (the "proxy tables") as the JDBC specification gives them, by proxy table id: 1 getTables,
 * 2 getColumns, 3 getTypeInfo, 4 getTableTypes, 5 getProcedures, 6 getProcedureColumns,
 * 7 getBestRowIdentifier, 8 getCatalogs, 9 getColumnPrivileges, 10 getCrossReference,
 * 11 getExportedKeys, 12 getImportedKeys, 13 getIndexInfo, 14 getPrimaryKeys, 15 getSchemas,
 * 16 getTablePrivileges, 18 getVersionColumns, 23 getFunctions, 24 getFunctionColumns.
 */
public abstract class BaseDatabaseMetaData implements DatabaseMetaData {

    /** One column of a metadata result set: its label and java.sql.Types code. */
    public static class TypeDescriptor {
        private final String name;
        private final int type;

        public TypeDescriptor(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }
    }

    private static final Map<Integer, TypeDescriptor[]> LAYOUTS = new HashMap<>();

    static {
        // 1: getTables
        LAYOUTS.put(1, new TypeDescriptor[] {
            new TypeDescriptor("TABLE_CAT", Types.VARCHAR),
            new TypeDescriptor("TABLE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("TABLE_NAME", Types.VARCHAR),
            new TypeDescriptor("TABLE_TYPE", Types.VARCHAR),
            new TypeDescriptor("REMARKS", Types.VARCHAR),
            new TypeDescriptor("TYPE_CAT", Types.VARCHAR),
            new TypeDescriptor("TYPE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("TYPE_NAME", Types.VARCHAR),
            new TypeDescriptor("SELF_REFERENCING_COL_NAME", Types.VARCHAR),
            new TypeDescriptor("REF_GENERATION", Types.VARCHAR) });
        // 2: getColumns
        LAYOUTS.put(2, new TypeDescriptor[] {
            new TypeDescriptor("TABLE_CAT", Types.VARCHAR),
            new TypeDescriptor("TABLE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("TABLE_NAME", Types.VARCHAR),
            new TypeDescriptor("COLUMN_NAME", Types.VARCHAR),
            new TypeDescriptor("DATA_TYPE", Types.INTEGER),
            new TypeDescriptor("TYPE_NAME", Types.VARCHAR),
            new TypeDescriptor("COLUMN_SIZE", Types.INTEGER),
            new TypeDescriptor("BUFFER_LENGTH", Types.INTEGER),
            new TypeDescriptor("DECIMAL_DIGITS", Types.INTEGER),
            new TypeDescriptor("NUM_PREC_RADIX", Types.INTEGER),
            new TypeDescriptor("NULLABLE", Types.INTEGER),
            new TypeDescriptor("REMARKS", Types.VARCHAR),
            new TypeDescriptor("COLUMN_DEF", Types.VARCHAR),
            new TypeDescriptor("SQL_DATA_TYPE", Types.INTEGER),
            new TypeDescriptor("SQL_DATETIME_SUB", Types.INTEGER),
            new TypeDescriptor("CHAR_OCTET_LENGTH", Types.INTEGER),
            new TypeDescriptor("ORDINAL_POSITION", Types.INTEGER),
            new TypeDescriptor("IS_NULLABLE", Types.VARCHAR),
            new TypeDescriptor("SCOPE_CATALOG", Types.VARCHAR),
            new TypeDescriptor("SCOPE_SCHEMA", Types.VARCHAR),
            new TypeDescriptor("SCOPE_TABLE", Types.VARCHAR),
            new TypeDescriptor("SOURCE_DATA_TYPE", Types.SMALLINT),
            new TypeDescriptor("IS_AUTOINCREMENT", Types.VARCHAR),
            new TypeDescriptor("IS_GENERATEDCOLUMN", Types.VARCHAR) });
        // 3: getTypeInfo
        LAYOUTS.put(3, new TypeDescriptor[] {
            new TypeDescriptor("TYPE_NAME", Types.VARCHAR),
            new TypeDescriptor("DATA_TYPE", Types.INTEGER),
            new TypeDescriptor("PRECISION", Types.INTEGER),
            new TypeDescriptor("LITERAL_PREFIX", Types.VARCHAR),
            new TypeDescriptor("LITERAL_SUFFIX", Types.VARCHAR),
            new TypeDescriptor("CREATE_PARAMS", Types.VARCHAR),
            new TypeDescriptor("NULLABLE", Types.SMALLINT),
            new TypeDescriptor("CASE_SENSITIVE", Types.BOOLEAN),
            new TypeDescriptor("SEARCHABLE", Types.SMALLINT),
            new TypeDescriptor("UNSIGNED_ATTRIBUTE", Types.BOOLEAN),
            new TypeDescriptor("FIXED_PREC_SCALE", Types.BOOLEAN),
            new TypeDescriptor("AUTO_INCREMENT", Types.BOOLEAN),
            new TypeDescriptor("LOCAL_TYPE_NAME", Types.VARCHAR),
            new TypeDescriptor("MINIMUM_SCALE", Types.SMALLINT),
            new TypeDescriptor("MAXIMUM_SCALE", Types.SMALLINT),
            new TypeDescriptor("SQL_DATA_TYPE", Types.INTEGER),
            new TypeDescriptor("SQL_DATETIME_SUB", Types.INTEGER),
            new TypeDescriptor("NUM_PREC_RADIX", Types.INTEGER) });
        // 4: getTableTypes
        LAYOUTS.put(4, new TypeDescriptor[] {
            new TypeDescriptor("TABLE_TYPE", Types.VARCHAR) });
        // 5: getProcedures
        LAYOUTS.put(5, new TypeDescriptor[] {
            new TypeDescriptor("PROCEDURE_CAT", Types.VARCHAR),
            new TypeDescriptor("PROCEDURE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("PROCEDURE_NAME", Types.VARCHAR),
            new TypeDescriptor("RESERVED1", Types.INTEGER),
            new TypeDescriptor("RESERVED2", Types.INTEGER),
            new TypeDescriptor("RESERVED3", Types.INTEGER),
            new TypeDescriptor("REMARKS", Types.VARCHAR),
            new TypeDescriptor("PROCEDURE_TYPE", Types.SMALLINT),
            new TypeDescriptor("SPECIFIC_NAME", Types.VARCHAR) });
        // 6: getProcedureColumns
        LAYOUTS.put(6, new TypeDescriptor[] {
            new TypeDescriptor("PROCEDURE_CAT", Types.VARCHAR),
            new TypeDescriptor("PROCEDURE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("PROCEDURE_NAME", Types.VARCHAR),
            new TypeDescriptor("COLUMN_NAME", Types.VARCHAR),
            new TypeDescriptor("COLUMN_TYPE", Types.SMALLINT),
            new TypeDescriptor("DATA_TYPE", Types.INTEGER),
            new TypeDescriptor("TYPE_NAME", Types.VARCHAR),
            new TypeDescriptor("PRECISION", Types.INTEGER),
            new TypeDescriptor("LENGTH", Types.INTEGER),
            new TypeDescriptor("SCALE", Types.SMALLINT),
            new TypeDescriptor("RADIX", Types.SMALLINT),
            new TypeDescriptor("NULLABLE", Types.SMALLINT),
            new TypeDescriptor("REMARKS", Types.VARCHAR),
            new TypeDescriptor("COLUMN_DEF", Types.VARCHAR),
            new TypeDescriptor("SQL_DATA_TYPE", Types.INTEGER),
            new TypeDescriptor("SQL_DATETIME_SUB", Types.INTEGER),
            new TypeDescriptor("CHAR_OCTET_LENGTH", Types.INTEGER),
            new TypeDescriptor("ORDINAL_POSITION", Types.INTEGER),
            new TypeDescriptor("IS_NULLABLE", Types.VARCHAR),
            new TypeDescriptor("SPECIFIC_NAME", Types.VARCHAR) });
        // 7: getBestRowIdentifier
        LAYOUTS.put(7, new TypeDescriptor[] {
            new TypeDescriptor("SCOPE", Types.SMALLINT),
            new TypeDescriptor("COLUMN_NAME", Types.VARCHAR),
            new TypeDescriptor("DATA_TYPE", Types.INTEGER),
            new TypeDescriptor("TYPE_NAME", Types.VARCHAR),
            new TypeDescriptor("COLUMN_SIZE", Types.INTEGER),
            new TypeDescriptor("BUFFER_LENGTH", Types.INTEGER),
            new TypeDescriptor("DECIMAL_DIGITS", Types.SMALLINT),
            new TypeDescriptor("PSEUDO_COLUMN", Types.SMALLINT) });
        // 8: getCatalogs
        LAYOUTS.put(8, new TypeDescriptor[] {
            new TypeDescriptor("TABLE_CAT", Types.VARCHAR) });
        // 9: getColumnPrivileges
        LAYOUTS.put(9, new TypeDescriptor[] {
            new TypeDescriptor("TABLE_CAT", Types.VARCHAR),
            new TypeDescriptor("TABLE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("TABLE_NAME", Types.VARCHAR),
            new TypeDescriptor("COLUMN_NAME", Types.VARCHAR),
            new TypeDescriptor("GRANTOR", Types.VARCHAR),
            new TypeDescriptor("GRANTEE", Types.VARCHAR),
            new TypeDescriptor("PRIVILEGE", Types.VARCHAR),
            new TypeDescriptor("IS_GRANTABLE", Types.VARCHAR) });
        // 10: getCrossReference, 11: getExportedKeys, 12: getImportedKeys (one layout)
        TypeDescriptor[] keys = new TypeDescriptor[] {
            new TypeDescriptor("PKTABLE_CAT", Types.VARCHAR),
            new TypeDescriptor("PKTABLE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("PKTABLE_NAME", Types.VARCHAR),
            new TypeDescriptor("PKCOLUMN_NAME", Types.VARCHAR),
            new TypeDescriptor("FKTABLE_CAT", Types.VARCHAR),
            new TypeDescriptor("FKTABLE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("FKTABLE_NAME", Types.VARCHAR),
            new TypeDescriptor("FKCOLUMN_NAME", Types.VARCHAR),
            new TypeDescriptor("KEY_SEQ", Types.SMALLINT),
            new TypeDescriptor("UPDATE_RULE", Types.SMALLINT),
            new TypeDescriptor("DELETE_RULE", Types.SMALLINT),
            new TypeDescriptor("FK_NAME", Types.VARCHAR),
            new TypeDescriptor("PK_NAME", Types.VARCHAR),
            new TypeDescriptor("DEFERRABILITY", Types.SMALLINT) };
        LAYOUTS.put(10, keys);
        LAYOUTS.put(11, keys);
        LAYOUTS.put(12, keys);
        // 13: getIndexInfo
        LAYOUTS.put(13, new TypeDescriptor[] {
            new TypeDescriptor("TABLE_CAT", Types.VARCHAR),
            new TypeDescriptor("TABLE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("TABLE_NAME", Types.VARCHAR),
            new TypeDescriptor("NON_UNIQUE", Types.BOOLEAN),
            new TypeDescriptor("INDEX_QUALIFIER", Types.VARCHAR),
            new TypeDescriptor("INDEX_NAME", Types.VARCHAR),
            new TypeDescriptor("TYPE", Types.SMALLINT),
            new TypeDescriptor("ORDINAL_POSITION", Types.SMALLINT),
            new TypeDescriptor("COLUMN_NAME", Types.VARCHAR),
            new TypeDescriptor("ASC_OR_DESC", Types.VARCHAR),
            new TypeDescriptor("CARDINALITY", Types.INTEGER),
            new TypeDescriptor("PAGES", Types.INTEGER),
            new TypeDescriptor("FILTER_CONDITION", Types.VARCHAR) });
        // 14: getPrimaryKeys
        LAYOUTS.put(14, new TypeDescriptor[] {
            new TypeDescriptor("TABLE_CAT", Types.VARCHAR),
            new TypeDescriptor("TABLE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("TABLE_NAME", Types.VARCHAR),
            new TypeDescriptor("COLUMN_NAME", Types.VARCHAR),
            new TypeDescriptor("KEY_SEQ", Types.SMALLINT),
            new TypeDescriptor("PK_NAME", Types.VARCHAR) });
        // 15: getSchemas
        LAYOUTS.put(15, new TypeDescriptor[] {
            new TypeDescriptor("TABLE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("TABLE_CATALOG", Types.VARCHAR) });
        // 16: getTablePrivileges
        LAYOUTS.put(16, new TypeDescriptor[] {
            new TypeDescriptor("TABLE_CAT", Types.VARCHAR),
            new TypeDescriptor("TABLE_SCHEM", Types.VARCHAR),
            new TypeDescriptor("TABLE_NAME", Types.VARCHAR),
            new TypeDescriptor("GRANTOR", Types.VARCHAR),
            new TypeDescriptor("GRANTEE", Types.VARCHAR),
            new TypeDescriptor("PRIVILEGE", Types.VARCHAR),
            new TypeDescriptor("IS_GRANTABLE", Types.VARCHAR) });
        // 18: getVersionColumns
        LAYOUTS.put(18, new TypeDescriptor[] {
            new TypeDescriptor("SCOPE", Types.SMALLINT),
            new TypeDescriptor("COLUMN_NAME", Types.VARCHAR),
            new TypeDescriptor("DATA_TYPE", Types.INTEGER),
            new TypeDescriptor("TYPE_NAME", Types.VARCHAR),
            new TypeDescriptor("COLUMN_SIZE", Types.INTEGER),
            new TypeDescriptor("BUFFER_LENGTH", Types.INTEGER),
            new TypeDescriptor("DECIMAL_DIGITS", Types.SMALLINT),
            new TypeDescriptor("PSEUDO_COLUMN", Types.SMALLINT) });
        // 23: getFunctions
        LAYOUTS.put(23, new TypeDescriptor[] {
            new TypeDescriptor("FUNCTION_CAT", Types.VARCHAR),
            new TypeDescriptor("FUNCTION_SCHEM", Types.VARCHAR),
            new TypeDescriptor("FUNCTION_NAME", Types.VARCHAR),
            new TypeDescriptor("REMARKS", Types.VARCHAR),
            new TypeDescriptor("FUNCTION_TYPE", Types.SMALLINT),
            new TypeDescriptor("SPECIFIC_NAME", Types.VARCHAR) });
        // 24: getFunctionColumns
        LAYOUTS.put(24, new TypeDescriptor[] {
            new TypeDescriptor("FUNCTION_CAT", Types.VARCHAR),
            new TypeDescriptor("FUNCTION_SCHEM", Types.VARCHAR),
            new TypeDescriptor("FUNCTION_NAME", Types.VARCHAR),
            new TypeDescriptor("COLUMN_NAME", Types.VARCHAR),
            new TypeDescriptor("COLUMN_TYPE", Types.SMALLINT),
            new TypeDescriptor("DATA_TYPE", Types.INTEGER),
            new TypeDescriptor("TYPE_NAME", Types.VARCHAR),
            new TypeDescriptor("PRECISION", Types.INTEGER),
            new TypeDescriptor("LENGTH", Types.INTEGER),
            new TypeDescriptor("SCALE", Types.SMALLINT),
            new TypeDescriptor("RADIX", Types.SMALLINT),
            new TypeDescriptor("NULLABLE", Types.SMALLINT),
            new TypeDescriptor("REMARKS", Types.VARCHAR),
            new TypeDescriptor("CHAR_OCTET_LENGTH", Types.INTEGER),
            new TypeDescriptor("ORDINAL_POSITION", Types.INTEGER),
            new TypeDescriptor("IS_NULLABLE", Types.VARCHAR),
            new TypeDescriptor("SPECIFIC_NAME", Types.VARCHAR) });
    }

    /** The columns of the metadata result set with this proxy table id (a copy); empty for an unknown id. */
    public static TypeDescriptor[] getProxyTableColumns(int proxyTableId) {
        TypeDescriptor[] layout = LAYOUTS.get(proxyTableId);
        return layout == null ? new TypeDescriptor[0] : layout.clone();
    }
}
