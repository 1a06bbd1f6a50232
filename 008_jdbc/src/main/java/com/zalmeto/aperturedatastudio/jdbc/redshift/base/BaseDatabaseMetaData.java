package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * The java.sql.DatabaseMetaData of a driver connection: reports the values of its
 * AbstractDatabaseMetaData and runs its catalog queries.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData
{
    private static final String[] TABLES_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
    private static final int[] TABLES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    private static final String[] COLUMNS_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" };
    private static final int[] COLUMNS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR };
    private static final String[] SCHEMAS_NAMES = { "TABLE_SCHEM", "TABLE_CATALOG" };
    private static final int[] SCHEMAS_TYPES = { Types.VARCHAR, Types.VARCHAR };
    private static final String[] CATALOGS_NAMES = { "TABLE_CAT" };
    private static final int[] CATALOGS_TYPES = { Types.VARCHAR };
    private static final String[] PROCEDURES_NAMES = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" };
    private static final int[] PROCEDURES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR };
    private static final String[] FUNCTIONS_NAMES = { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME" };
    private static final int[] FUNCTIONS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR };
    private static final String[] PROCEDURE_COLUMNS_NAMES = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
    private static final int[] PROCEDURE_COLUMNS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR };
    private static final String[] FUNCTION_COLUMNS_NAMES = { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
    private static final int[] FUNCTION_COLUMNS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR };
    private static final String[] PRIMARY_KEYS_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME" };
    private static final int[] PRIMARY_KEYS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR };
    private static final String[] KEYS_NAMES = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
    private static final int[] KEYS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT };
    private static final String[] INDEX_INFO_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION" };
    private static final int[] INDEX_INFO_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BOOLEAN, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.BIGINT, Types.VARCHAR };
    private static final String[] TABLE_PRIVILEGES_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    private static final int[] TABLE_PRIVILEGES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    private static final String[] COLUMN_PRIVILEGES_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    private static final int[] COLUMN_PRIVILEGES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    private static final String[] BEST_ROW_IDENTIFIER_NAMES = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
    private static final int[] BEST_ROW_IDENTIFIER_TYPES = { Types.SMALLINT, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.SMALLINT };
    private static final String[] VERSION_COLUMNS_NAMES = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
    private static final int[] VERSION_COLUMNS_TYPES = { Types.SMALLINT, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.SMALLINT };
    private static final String[] UDTS_NAMES = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE" };
    private static final int[] UDTS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.SMALLINT };
    private static final String[] SUPER_TABLES_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME" };
    private static final int[] SUPER_TABLES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    private static final String[] SUPER_TYPES_NAMES = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME" };
    private static final int[] SUPER_TYPES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    private static final String[] ATTRIBUTES_NAMES = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };
    private static final int[] ATTRIBUTES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT };
    private static final String[] PSEUDO_COLUMNS_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE" };
    private static final int[] PSEUDO_COLUMNS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR };
    private static final String[] CLIENT_INFO_NAMES = { "NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION" };
    private static final int[] CLIENT_INFO_TYPES = { Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.VARCHAR };

    private final AbstractDatabaseMetaData md;
    private final Connection connection;

    BaseDatabaseMetaData(AbstractDatabaseMetaData md, Connection connection)
    {
        this.md = md;
        this.connection = connection;
    }

    /** The value given for the result set type: forward only, scroll insensitive or scroll sensitive. */
    private static boolean byType(int type, Boolean forwardOnly, Boolean scrollInsensitive, Boolean scrollSensitive)
    {
        switch (type) {
            case ResultSet.TYPE_FORWARD_ONLY: return Boolean.TRUE.equals(forwardOnly);
            case ResultSet.TYPE_SCROLL_INSENSITIVE: return Boolean.TRUE.equals(scrollInsensitive);
            case ResultSet.TYPE_SCROLL_SENSITIVE: return Boolean.TRUE.equals(scrollSensitive);
            default: return false;
        }
    }

    @Override
    public boolean allProceduresAreCallable() throws java.sql.SQLException
    {
        return md.allProceduresAreCallable;
    }

    @Override
    public boolean allTablesAreSelectable() throws java.sql.SQLException
    {
        return md.allTablesAreSelectable;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws java.sql.SQLException
    {
        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws java.sql.SQLException
    {
        return md.dataDefinitionCausesTransactionCommit;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws java.sql.SQLException
    {
        return md.dataDefinitionIgnoredInTransactions;
    }

    @Override
    public boolean deletesAreDetected(int type) throws java.sql.SQLException
    {
        return byType(type, md.forwardOnlyDeletesDetected, md.scrollInsensitiveDeletesDetected, md.scrollSensitiveDeletesDetected);
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws java.sql.SQLException
    {
        return md.maxRowSizeIncludesBlobs;
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws java.sql.SQLException
    {
        return false;
    }

    @Override
    public java.sql.ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws java.sql.SQLException
    {
        // The server's user types have no attributes of their own.
        return ResultSetBuilder.build(ATTRIBUTES_NAMES, ATTRIBUTES_TYPES, null, new java.util.ArrayList<>());
    }

    @Override
    public java.sql.ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_BEST_ROW_IDENTIFIER, new TupleRow(catalog, schema, table, scope, nullable), BEST_ROW_IDENTIFIER_NAMES, BEST_ROW_IDENTIFIER_TYPES);
    }

    @Override
    public String getCatalogSeparator() throws java.sql.SQLException
    {
        return md.catalogSeparator;
    }

    @Override
    public String getCatalogTerm() throws java.sql.SQLException
    {
        return md.catalogTerm;
    }

    @Override
    public java.sql.ResultSet getCatalogs() throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_CATALOGS, new TupleRow(), CATALOGS_NAMES, CATALOGS_TYPES);
    }

    @Override
    public java.sql.ResultSet getClientInfoProperties() throws java.sql.SQLException
    {
        // The driver takes no client info properties.
        return ResultSetBuilder.build(CLIENT_INFO_NAMES, CLIENT_INFO_TYPES, null, new java.util.ArrayList<>());
    }

    @Override
    public java.sql.ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_COLUMN_PRIVILEGES, new TupleRow(catalog, schema, table, columnNamePattern), COLUMN_PRIVILEGES_NAMES, COLUMN_PRIVILEGES_TYPES);
    }

    @Override
    public java.sql.ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_COLUMNS, new TupleRow(catalog, schemaPattern, tableNamePattern, columnNamePattern), COLUMNS_NAMES, COLUMNS_TYPES);
    }

    @Override
    public java.sql.Connection getConnection() throws java.sql.SQLException
    {
        return connection;
    }

    @Override
    public java.sql.ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_KEYS, new TupleRow(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable), KEYS_NAMES, KEYS_TYPES);
    }

    @Override
    public int getDatabaseMajorVersion() throws java.sql.SQLException
    {
        return md.databaseMajorVersion;
    }

    @Override
    public int getDatabaseMinorVersion() throws java.sql.SQLException
    {
        return md.databaseMinorVersion;
    }

    @Override
    public String getDatabaseProductName() throws java.sql.SQLException
    {
        return md.databaseProductName;
    }

    @Override
    public String getDatabaseProductVersion() throws java.sql.SQLException
    {
        return md.databaseProductVersion;
    }

    @Override
    public int getDefaultTransactionIsolation() throws java.sql.SQLException
    {
        return md.defaultTransactionIsolation;
    }

    @Override
    public int getDriverMajorVersion()
    {
        return md.baseConnection.driver.getMajorVersion();
    }

    @Override
    public int getDriverMinorVersion()
    {
        return md.baseConnection.driver.getMinorVersion();
    }

    @Override
    public String getDriverName() throws java.sql.SQLException
    {
        return md.baseConnection.getClass().getSimpleName().replace("ImplConnection", "") + " JDBC Driver";
    }

    @Override
    public String getDriverVersion() throws java.sql.SQLException
    {
        return md.baseConnection.driver.getDriverVersion();
    }

    @Override
    public java.sql.ResultSet getExportedKeys(String catalog, String schema, String table) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_KEYS, new TupleRow(catalog, schema, table, null, null, null), KEYS_NAMES, KEYS_TYPES);
    }

    @Override
    public String getExtraNameCharacters() throws java.sql.SQLException
    {
        return md.extraNameCharacters;
    }

    @Override
    public java.sql.ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_FUNCTION_COLUMNS, new TupleRow(catalog, schemaPattern, functionNamePattern, columnNamePattern), FUNCTION_COLUMNS_NAMES, FUNCTION_COLUMNS_TYPES);
    }

    @Override
    public java.sql.ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_FUNCTIONS, new TupleRow(catalog, schemaPattern, functionNamePattern), FUNCTIONS_NAMES, FUNCTIONS_TYPES);
    }

    @Override
    public String getIdentifierQuoteString() throws java.sql.SQLException
    {
        return md.identifierQuoteString;
    }

    @Override
    public java.sql.ResultSet getImportedKeys(String catalog, String schema, String table) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_KEYS, new TupleRow(null, null, null, catalog, schema, table), KEYS_NAMES, KEYS_TYPES);
    }

    @Override
    public java.sql.ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_INDEX_INFO, new TupleRow(catalog, schema, table, unique), INDEX_INFO_NAMES, INDEX_INFO_TYPES);
    }

    @Override
    public int getJDBCMajorVersion() throws java.sql.SQLException
    {
        return md.jdbcMajorVersion;
    }

    @Override
    public int getJDBCMinorVersion() throws java.sql.SQLException
    {
        return md.jdbcMinorVersion;
    }

    @Override
    public int getMaxBinaryLiteralLength() throws java.sql.SQLException
    {
        return md.maxBinaryLiteralLength;
    }

    @Override
    public int getMaxCatalogNameLength() throws java.sql.SQLException
    {
        return md.maxCatalogNameLength;
    }

    @Override
    public int getMaxCharLiteralLength() throws java.sql.SQLException
    {
        return md.maxCharLiteralLength;
    }

    @Override
    public int getMaxColumnNameLength() throws java.sql.SQLException
    {
        return md.maxColumnNameLength;
    }

    @Override
    public int getMaxColumnsInGroupBy() throws java.sql.SQLException
    {
        return md.maxColumnsInGroupBy;
    }

    @Override
    public int getMaxColumnsInIndex() throws java.sql.SQLException
    {
        return md.maxColumnsInIndex;
    }

    @Override
    public int getMaxColumnsInOrderBy() throws java.sql.SQLException
    {
        return md.maxColumnsInOrderBy;
    }

    @Override
    public int getMaxColumnsInSelect() throws java.sql.SQLException
    {
        return md.maxColumnsInSelect;
    }

    @Override
    public int getMaxColumnsInTable() throws java.sql.SQLException
    {
        return md.maxColumnsInTable;
    }

    @Override
    public int getMaxConnections() throws java.sql.SQLException
    {
        return md.maxConnections;
    }

    @Override
    public int getMaxCursorNameLength() throws java.sql.SQLException
    {
        return md.maxCursorNameLength;
    }

    @Override
    public int getMaxIndexLength() throws java.sql.SQLException
    {
        return md.maxIndexLength;
    }

    @Override
    public int getMaxProcedureNameLength() throws java.sql.SQLException
    {
        return md.maxProcedureNameLength;
    }

    @Override
    public int getMaxRowSize() throws java.sql.SQLException
    {
        return md.maxRowSize;
    }

    @Override
    public int getMaxSchemaNameLength() throws java.sql.SQLException
    {
        return md.maxSchemaNameLength;
    }

    @Override
    public int getMaxStatementLength() throws java.sql.SQLException
    {
        return md.maxStatementLength;
    }

    @Override
    public int getMaxStatements() throws java.sql.SQLException
    {
        return md.maxStatements;
    }

    @Override
    public int getMaxTableNameLength() throws java.sql.SQLException
    {
        return md.maxTableNameLength;
    }

    @Override
    public int getMaxTablesInSelect() throws java.sql.SQLException
    {
        return md.maxTablesInSelect;
    }

    @Override
    public int getMaxUserNameLength() throws java.sql.SQLException
    {
        return md.maxUserNameLength;
    }

    @Override
    public String getNumericFunctions() throws java.sql.SQLException
    {
        return md.numericFunctions;
    }

    @Override
    public java.sql.ResultSet getPrimaryKeys(String catalog, String schema, String table) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_PRIMARY_KEYS, new TupleRow(catalog, schema, table), PRIMARY_KEYS_NAMES, PRIMARY_KEYS_TYPES);
    }

    @Override
    public java.sql.ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_PROCEDURE_COLUMNS, new TupleRow(catalog, schemaPattern, procedureNamePattern, columnNamePattern), PROCEDURE_COLUMNS_NAMES, PROCEDURE_COLUMNS_TYPES);
    }

    @Override
    public String getProcedureTerm() throws java.sql.SQLException
    {
        return md.procedureTerm;
    }

    @Override
    public java.sql.ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_PROCEDURES, new TupleRow(catalog, schemaPattern, procedureNamePattern), PROCEDURES_NAMES, PROCEDURES_TYPES);
    }

    @Override
    public java.sql.ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws java.sql.SQLException
    {
        // The server has no pseudo columns.
        return ResultSetBuilder.build(PSEUDO_COLUMNS_NAMES, PSEUDO_COLUMNS_TYPES, null, new java.util.ArrayList<>());
    }

    @Override
    public int getResultSetHoldability() throws java.sql.SQLException
    {
        return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public java.sql.RowIdLifetime getRowIdLifetime() throws java.sql.SQLException
    {
        return java.sql.RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public String getSQLKeywords() throws java.sql.SQLException
    {
        return md.sqlKeywords;
    }

    @Override
    public int getSQLStateType() throws java.sql.SQLException
    {
        return sqlStateSQL;
    }

    @Override
    public String getSchemaTerm() throws java.sql.SQLException
    {
        return md.schemaTerm;
    }

    @Override
    public java.sql.ResultSet getSchemas() throws java.sql.SQLException
    {
        return getSchemas(null, null);
    }

    @Override
    public java.sql.ResultSet getSchemas(String catalog, String schemaPattern) throws java.sql.SQLException
    {
        ResultSet all = md.query(AbstractDatabaseMetaData.KIND_SCHEMAS, new TupleRow(catalog, schemaPattern), SCHEMAS_NAMES, SCHEMAS_TYPES);
        if (schemaPattern == null) return all;
        // The schema query takes no pattern; the rows are matched here, '%' and '_' as in LIKE.
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < schemaPattern.length(); i++) {
            char ch = schemaPattern.charAt(i);
            if (md.searchStringEscape != null && schemaPattern.startsWith(md.searchStringEscape, i) && i + 1 < schemaPattern.length()) {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(schemaPattern.charAt(++i))));
            } else if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
        }
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        while (all.next()) {
            if (all.getString(1).matches(regex.toString())) rows.add(new Object[] { all.getString(1), all.getString(2) });
        }
        return ResultSetBuilder.build(SCHEMAS_NAMES, SCHEMAS_TYPES, null, rows);
    }

    @Override
    public String getSearchStringEscape() throws java.sql.SQLException
    {
        return md.searchStringEscape;
    }

    @Override
    public String getStringFunctions() throws java.sql.SQLException
    {
        return md.stringFunctions;
    }

    @Override
    public java.sql.ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_SUPER_TABLES, new TupleRow(catalog, schemaPattern, tableNamePattern), SUPER_TABLES_NAMES, SUPER_TABLES_TYPES);
    }

    @Override
    public java.sql.ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws java.sql.SQLException
    {
        // The server has no type hierarchy.
        return ResultSetBuilder.build(SUPER_TYPES_NAMES, SUPER_TYPES_TYPES, null, new java.util.ArrayList<>());
    }

    @Override
    public String getSystemFunctions() throws java.sql.SQLException
    {
        return md.systemFunctions;
    }

    @Override
    public java.sql.ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_TABLE_PRIVILEGES, new TupleRow(catalog, schemaPattern, tableNamePattern), TABLE_PRIVILEGES_NAMES, TABLE_PRIVILEGES_TYPES);
    }

    @Override
    public java.sql.ResultSet getTableTypes() throws java.sql.SQLException
    {
        return md.tableTypes();
    }

    @Override
    public java.sql.ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_TABLES, new TupleRow(catalog, schemaPattern, tableNamePattern, types == null ? null : String.join(",", types)), TABLES_NAMES, TABLES_TYPES);
    }

    @Override
    public String getTimeDateFunctions() throws java.sql.SQLException
    {
        return md.timeDateFunctions;
    }

    @Override
    public java.sql.ResultSet getTypeInfo() throws java.sql.SQLException
    {
        return md.typeInfo();
    }

    @Override
    public java.sql.ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_UDTS, new TupleRow(catalog, schemaPattern, typeNamePattern, types == null ? null : java.util.Arrays.toString(types).replaceAll("[\\[\\] ]", "")), UDTS_NAMES, UDTS_TYPES);
    }

    @Override
    public String getURL() throws java.sql.SQLException
    {
        return md.baseConnection.url;
    }

    @Override
    public String getUserName() throws java.sql.SQLException
    {
        return md.getUserName();
    }

    @Override
    public java.sql.ResultSet getVersionColumns(String catalog, String schema, String table) throws java.sql.SQLException
    {
        return md.query(AbstractDatabaseMetaData.KIND_VERSION_COLUMNS, new TupleRow(catalog, schema, table), VERSION_COLUMNS_NAMES, VERSION_COLUMNS_TYPES);
    }

    @Override
    public boolean insertsAreDetected(int type) throws java.sql.SQLException
    {
        return byType(type, md.forwardOnlyInsertsDetected, md.scrollInsensitiveInsertsDetected, md.scrollSensitiveInsertsDetected);
    }

    @Override
    public boolean isCatalogAtStart() throws java.sql.SQLException
    {
        return md.catalogAtStart;
    }

    @Override
    public boolean isReadOnly() throws java.sql.SQLException
    {
        return md.readOnly;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException
    {
        return iface.isInstance(this);
    }

    @Override
    public boolean locatorsUpdateCopy() throws java.sql.SQLException
    {
        return false;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws java.sql.SQLException
    {
        return md.nullPlusNonNullIsNull;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws java.sql.SQLException
    {
        return md.nullsAreSortedAtEnd;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws java.sql.SQLException
    {
        return md.nullsAreSortedAtStart;
    }

    @Override
    public boolean nullsAreSortedHigh() throws java.sql.SQLException
    {
        return md.nullsAreSortedHigh;
    }

    @Override
    public boolean nullsAreSortedLow() throws java.sql.SQLException
    {
        return md.nullsAreSortedLow;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws java.sql.SQLException
    {
        return byType(type, md.forwardOnlyOthersDeletesVisible, md.scrollInsensitiveOthersDeletesVisible, md.scrollSensitiveOthersDeletesVisible);
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws java.sql.SQLException
    {
        return byType(type, md.forwardOnlyOthersInsertsVisible, md.scrollInsensitiveOthersInsertsVisible, md.scrollSensitiveOthersInsertsVisible);
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws java.sql.SQLException
    {
        return byType(type, md.forwardOnlyOthersUpdatesVisible, md.scrollInsensitiveOthersUpdatesVisible, md.scrollSensitiveOthersUpdatesVisible);
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws java.sql.SQLException
    {
        return byType(type, md.forwardOnlyOwnDeletesVisible, md.scrollInsensitiveOwnDeletesVisible, md.scrollSensitiveOwnDeletesVisible);
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws java.sql.SQLException
    {
        return byType(type, md.forwardOnlyOwnInsertsVisible, md.scrollInsensitiveOwnInsertsVisible, md.scrollSensitiveOwnInsertsVisible);
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws java.sql.SQLException
    {
        return byType(type, md.forwardOnlyOwnUpdatesVisible, md.scrollInsensitiveOwnUpdatesVisible, md.scrollSensitiveOwnUpdatesVisible);
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws java.sql.SQLException
    {
        return md.storesLowerCaseIdentifiers;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws java.sql.SQLException
    {
        return md.storesLowerCaseQuotedIdentifiers;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws java.sql.SQLException
    {
        return md.storesMixedCaseIdentifiers;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws java.sql.SQLException
    {
        return md.storesMixedCaseQuotedIdentifiers;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws java.sql.SQLException
    {
        return md.storesUpperCaseIdentifiers;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws java.sql.SQLException
    {
        return md.storesUpperCaseQuotedIdentifiers;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws java.sql.SQLException
    {
        return md.supportsANSI92EntryLevelSQL;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws java.sql.SQLException
    {
        return md.supportsANSI92FullSQL;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws java.sql.SQLException
    {
        return md.supportsANSI92IntermediateSQL;
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws java.sql.SQLException
    {
        return md.supportsAlterTableWithAddColumn;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws java.sql.SQLException
    {
        return md.supportsAlterTableWithDropColumn;
    }

    @Override
    public boolean supportsBatchUpdates() throws java.sql.SQLException
    {
        return md.supportsBatchUpdates;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws java.sql.SQLException
    {
        return md.supportsCatalogsInDataManipulation;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws java.sql.SQLException
    {
        return md.supportsCatalogsInIndexDefinitions;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws java.sql.SQLException
    {
        return md.supportsCatalogsInPrivilegeDefinitions;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws java.sql.SQLException
    {
        return md.supportsCatalogsInProcedureCalls;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws java.sql.SQLException
    {
        return md.supportsCatalogsInTableDefinitions;
    }

    @Override
    public boolean supportsColumnAliasing() throws java.sql.SQLException
    {
        return md.supportsColumnAliasing;
    }

    @Override
    public boolean supportsConvert() throws java.sql.SQLException
    {
        return md.supportsConvert;
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws java.sql.SQLException
    {
        return md.supportsConvert(fromType, toType);
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws java.sql.SQLException
    {
        return md.supportsCoreSQLGrammar;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws java.sql.SQLException
    {
        return md.supportsCorrelatedSubqueries;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws java.sql.SQLException
    {
        return md.supportsTransactions && !md.dataDefinitionCausesTransactionCommit;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws java.sql.SQLException
    {
        return md.supportsTransactions && md.dataDefinitionIgnoredInTransactions;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws java.sql.SQLException
    {
        return md.supportsDifferentTableCorrelationNames;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws java.sql.SQLException
    {
        return md.supportsExpressionsInOrderBy;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws java.sql.SQLException
    {
        return md.supportsExtendedSQLGrammar;
    }

    @Override
    public boolean supportsFullOuterJoins() throws java.sql.SQLException
    {
        return md.supportsFullOuterJoins;
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws java.sql.SQLException
    {
        return md.supportsGetGeneratedKeys;
    }

    @Override
    public boolean supportsGroupBy() throws java.sql.SQLException
    {
        return md.supportsGroupBy;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws java.sql.SQLException
    {
        return md.supportsGroupByBeyondSelect;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws java.sql.SQLException
    {
        return md.supportsGroupByUnrelated;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws java.sql.SQLException
    {
        return md.supportsIntegrityEnhancementFacility;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws java.sql.SQLException
    {
        return md.supportsLikeEscapeClause;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws java.sql.SQLException
    {
        return md.supportsLimitedOuterJoins;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws java.sql.SQLException
    {
        return md.supportsMinimumSQLGrammar;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws java.sql.SQLException
    {
        return md.supportsMixedCaseIdentifiers;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws java.sql.SQLException
    {
        return md.supportsMixedCaseQuotedIdentifiers;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws java.sql.SQLException
    {
        return md.supportsMultipleOpenResults;
    }

    @Override
    public boolean supportsMultipleResultSets() throws java.sql.SQLException
    {
        return md.supportsMultipleResultSets;
    }

    @Override
    public boolean supportsMultipleTransactions() throws java.sql.SQLException
    {
        return md.supportsMultipleTransactions;
    }

    @Override
    public boolean supportsNamedParameters() throws java.sql.SQLException
    {
        return md.supportsNamedParameters;
    }

    @Override
    public boolean supportsNonNullableColumns() throws java.sql.SQLException
    {
        return md.supportsNonNullableColumns;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws java.sql.SQLException
    {
        return md.supportsOpenCursorsAcrossCommit;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws java.sql.SQLException
    {
        return md.supportsOpenCursorsAcrossRollback;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws java.sql.SQLException
    {
        return md.supportsOpenStatementsAcrossCommit;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws java.sql.SQLException
    {
        return md.supportsOpenStatementsAcrossRollback;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws java.sql.SQLException
    {
        return md.supportsOrderByUnrelated;
    }

    @Override
    public boolean supportsOuterJoins() throws java.sql.SQLException
    {
        return md.supportsOuterJoins;
    }

    @Override
    public boolean supportsPositionedDelete() throws java.sql.SQLException
    {
        return md.supportsPositionedDelete;
    }

    @Override
    public boolean supportsPositionedUpdate() throws java.sql.SQLException
    {
        return md.supportsPositionedUpdate;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws java.sql.SQLException
    {
        return concurrency == java.sql.ResultSet.CONCUR_READ_ONLY
                ? byType(type, md.forwardOnlyReadOnlySupported, md.scrollInsensitiveReadOnlySupported, md.scrollSensitiveReadOnlySupported)
                : byType(type, md.forwardOnlyUpdatableSupported, md.scrollInsensitiveUpdatableSupported, md.scrollSensitiveUpdatableSupported);
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws java.sql.SQLException
    {
        return holdability == java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean supportsResultSetType(int type) throws java.sql.SQLException
    {
        return byType(type, md.forwardOnlyTypeSupported, md.scrollInsensitiveTypeSupported, md.scrollSensitiveTypeSupported);
    }

    @Override
    public boolean supportsSavepoints() throws java.sql.SQLException
    {
        return md.supportsSavepoints;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws java.sql.SQLException
    {
        return md.supportsSchemasInDataManipulation;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws java.sql.SQLException
    {
        return md.supportsSchemasInIndexDefinitions;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws java.sql.SQLException
    {
        return md.supportsSchemasInPrivilegeDefinitions;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws java.sql.SQLException
    {
        return md.supportsSchemasInProcedureCalls;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws java.sql.SQLException
    {
        return md.supportsSchemasInTableDefinitions;
    }

    @Override
    public boolean supportsSelectForUpdate() throws java.sql.SQLException
    {
        return md.supportsSelectForUpdate;
    }

    @Override
    public boolean supportsStatementPooling() throws java.sql.SQLException
    {
        return false;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws java.sql.SQLException
    {
        return false;
    }

    @Override
    public boolean supportsStoredProcedures() throws java.sql.SQLException
    {
        return md.supportsStoredProcedures;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws java.sql.SQLException
    {
        return md.supportsSubqueriesInComparisons;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws java.sql.SQLException
    {
        return md.supportsSubqueriesInExists;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws java.sql.SQLException
    {
        return md.supportsSubqueriesInIns;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws java.sql.SQLException
    {
        return md.supportsSubqueriesInQuantifieds;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws java.sql.SQLException
    {
        return md.supportsTableCorrelationNames;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws java.sql.SQLException
    {
        return md.supportsTransactions && level != java.sql.Connection.TRANSACTION_NONE;
    }

    @Override
    public boolean supportsTransactions() throws java.sql.SQLException
    {
        return md.supportsTransactions;
    }

    @Override
    public boolean supportsUnion() throws java.sql.SQLException
    {
        return md.supportsUnion;
    }

    @Override
    public boolean supportsUnionAll() throws java.sql.SQLException
    {
        return md.supportsUnionAll;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException
    {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new java.sql.SQLException("Not a wrapper for " + iface.getName());
    }

    @Override
    public boolean updatesAreDetected(int type) throws java.sql.SQLException
    {
        return byType(type, md.forwardOnlyUpdatesDetected, md.scrollInsensitiveUpdatesDetected, md.scrollSensitiveUpdatesDetected);
    }

    @Override
    public boolean usesLocalFilePerTable() throws java.sql.SQLException
    {
        return md.usesLocalFilePerTable;
    }

    @Override
    public boolean usesLocalFiles() throws java.sql.SQLException
    {
        return md.usesLocalFiles;
    }

}
