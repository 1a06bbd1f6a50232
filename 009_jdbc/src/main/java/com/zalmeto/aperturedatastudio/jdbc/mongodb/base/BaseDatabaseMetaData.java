package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The JDBC DatabaseMetaData of a connection: the driver's own facts (name, version, connection)
 * answered here, everything else by the driver side's metadata (DatabaseMetaDataImpl). The
 * column layouts of the metadata result sets, by metadata type, are kept here for drivers that
 * copy native metadata results.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData {

    /** One column of a metadata result set: its name and java.sql.Types code. */
    public static class MetaColumn {
        private final String name;
        private final int type;

        MetaColumn(String name, int type) {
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

    private static final String V = ":" + Types.VARCHAR, I = ":" + Types.INTEGER, S = ":" + Types.SMALLINT, B = ":" + Types.BOOLEAN;

    /** The layouts by metadata type (1 tables ... 25 pseudo columns), as name:type lists. */
    private static final String[] LAYOUTS = {
        null,
        "TABLE_CAT" + V + ",TABLE_SCHEM" + V + ",TABLE_NAME" + V + ",TABLE_TYPE" + V + ",REMARKS" + V + ",TYPE_CAT" + V + ",TYPE_SCHEM" + V + ",TYPE_NAME" + V + ",SELF_REFERENCING_COL_NAME" + V + ",REF_GENERATION" + V,
        "TABLE_CAT" + V + ",TABLE_SCHEM" + V + ",TABLE_NAME" + V + ",COLUMN_NAME" + V + ",DATA_TYPE" + I + ",TYPE_NAME" + V + ",COLUMN_SIZE" + I + ",BUFFER_LENGTH" + I + ",DECIMAL_DIGITS" + I + ",NUM_PREC_RADIX" + I + ",NULLABLE" + I + ",REMARKS" + V + ",COLUMN_DEF" + V + ",SQL_DATA_TYPE" + I + ",SQL_DATETIME_SUB" + I + ",CHAR_OCTET_LENGTH" + I + ",ORDINAL_POSITION" + I + ",IS_NULLABLE" + V + ",SCOPE_CATALOG" + V + ",SCOPE_SCHEMA" + V + ",SCOPE_TABLE" + V + ",SOURCE_DATA_TYPE" + S + ",IS_AUTOINCREMENT" + V + ",IS_GENERATEDCOLUMN" + V,
        "TYPE_NAME" + V + ",DATA_TYPE" + I + ",PRECISION" + I + ",LITERAL_PREFIX" + V + ",LITERAL_SUFFIX" + V + ",CREATE_PARAMS" + V + ",NULLABLE" + S + ",CASE_SENSITIVE" + B + ",SEARCHABLE" + S + ",UNSIGNED_ATTRIBUTE" + B + ",FIXED_PREC_SCALE" + B + ",AUTO_INCREMENT" + B + ",LOCAL_TYPE_NAME" + V + ",MINIMUM_SCALE" + S + ",MAXIMUM_SCALE" + S + ",SQL_DATA_TYPE" + I + ",SQL_DATETIME_SUB" + I + ",NUM_PREC_RADIX" + I,
        "TABLE_TYPE" + V,
        "PROCEDURE_CAT" + V + ",PROCEDURE_SCHEM" + V + ",PROCEDURE_NAME" + V + ",RESERVED1" + I + ",RESERVED2" + I + ",RESERVED3" + I + ",REMARKS" + V + ",PROCEDURE_TYPE" + S + ",SPECIFIC_NAME" + V,
        "PROCEDURE_CAT" + V + ",PROCEDURE_SCHEM" + V + ",PROCEDURE_NAME" + V + ",COLUMN_NAME" + V + ",COLUMN_TYPE" + S + ",DATA_TYPE" + I + ",TYPE_NAME" + V + ",PRECISION" + I + ",LENGTH" + I + ",SCALE" + S + ",RADIX" + S + ",NULLABLE" + S + ",REMARKS" + V + ",COLUMN_DEF" + V + ",SQL_DATA_TYPE" + I + ",SQL_DATETIME_SUB" + I + ",CHAR_OCTET_LENGTH" + I + ",ORDINAL_POSITION" + I + ",IS_NULLABLE" + V + ",SPECIFIC_NAME" + V,
        "SCOPE" + S + ",COLUMN_NAME" + V + ",DATA_TYPE" + I + ",TYPE_NAME" + V + ",COLUMN_SIZE" + I + ",BUFFER_LENGTH" + I + ",DECIMAL_DIGITS" + S + ",PSEUDO_COLUMN" + S,
        "TABLE_CAT" + V,
        "TABLE_CAT" + V + ",TABLE_SCHEM" + V + ",TABLE_NAME" + V + ",COLUMN_NAME" + V + ",GRANTOR" + V + ",GRANTEE" + V + ",PRIVILEGE" + V + ",IS_GRANTABLE" + V,
        null, null, null,
        "TABLE_CAT" + V + ",TABLE_SCHEM" + V + ",TABLE_NAME" + V + ",NON_UNIQUE" + B + ",INDEX_QUALIFIER" + V + ",INDEX_NAME" + V + ",TYPE" + S + ",ORDINAL_POSITION" + S + ",COLUMN_NAME" + V + ",ASC_OR_DESC" + V + ",CARDINALITY" + ":" + Types.BIGINT + ",PAGES" + ":" + Types.BIGINT + ",FILTER_CONDITION" + V,
        "TABLE_CAT" + V + ",TABLE_SCHEM" + V + ",TABLE_NAME" + V + ",COLUMN_NAME" + V + ",KEY_SEQ" + S + ",PK_NAME" + V,
        "TABLE_SCHEM" + V + ",TABLE_CATALOG" + V,
        "TABLE_CAT" + V + ",TABLE_SCHEM" + V + ",TABLE_NAME" + V + ",GRANTOR" + V + ",GRANTEE" + V + ",PRIVILEGE" + V + ",IS_GRANTABLE" + V,
        "TYPE_CAT" + V + ",TYPE_SCHEM" + V + ",TYPE_NAME" + V + ",CLASS_NAME" + V + ",DATA_TYPE" + I + ",REMARKS" + V + ",BASE_TYPE" + S,
        null,
        "TYPE_CAT" + V + ",TYPE_SCHEM" + V + ",TYPE_NAME" + V + ",SUPERTYPE_CAT" + V + ",SUPERTYPE_SCHEM" + V + ",SUPERTYPE_NAME" + V,
        "TABLE_CAT" + V + ",TABLE_SCHEM" + V + ",TABLE_NAME" + V + ",SUPERTABLE_NAME" + V,
        "TYPE_CAT" + V + ",TYPE_SCHEM" + V + ",TYPE_NAME" + V + ",ATTR_NAME" + V + ",DATA_TYPE" + I + ",ATTR_TYPE_NAME" + V + ",ATTR_SIZE" + I + ",DECIMAL_DIGITS" + I + ",NUM_PREC_RADIX" + I + ",NULLABLE" + I + ",REMARKS" + V + ",ATTR_DEF" + V + ",SQL_DATA_TYPE" + I + ",SQL_DATETIME_SUB" + I + ",CHAR_OCTET_LENGTH" + I + ",ORDINAL_POSITION" + I + ",IS_NULLABLE" + V + ",SCOPE_CATALOG" + V + ",SCOPE_SCHEMA" + V + ",SCOPE_TABLE" + V + ",SOURCE_DATA_TYPE" + S,
        "NAME" + V + ",MAX_LEN" + I + ",DEFAULT_VALUE" + V + ",DESCRIPTION" + V,
        "FUNCTION_CAT" + V + ",FUNCTION_SCHEM" + V + ",FUNCTION_NAME" + V + ",REMARKS" + V + ",FUNCTION_TYPE" + S + ",SPECIFIC_NAME" + V,
        "FUNCTION_CAT" + V + ",FUNCTION_SCHEM" + V + ",FUNCTION_NAME" + V + ",COLUMN_NAME" + V + ",COLUMN_TYPE" + S + ",DATA_TYPE" + I + ",TYPE_NAME" + V + ",PRECISION" + I + ",LENGTH" + I + ",SCALE" + S + ",RADIX" + S + ",NULLABLE" + S + ",REMARKS" + V + ",CHAR_OCTET_LENGTH" + I + ",ORDINAL_POSITION" + I + ",IS_NULLABLE" + V + ",SPECIFIC_NAME" + V,
        "TABLE_CAT" + V + ",TABLE_SCHEM" + V + ",TABLE_NAME" + V + ",COLUMN_NAME" + V + ",DATA_TYPE" + I + ",COLUMN_SIZE" + I + ",DECIMAL_DIGITS" + I + ",NUM_PREC_RADIX" + I + ",COLUMN_USAGE" + V + ",REMARKS" + V + ",CHAR_OCTET_LENGTH" + I + ",IS_NULLABLE" + V,
    };

    private static final String KEYS = "PKTABLE_CAT" + V + ",PKTABLE_SCHEM" + V + ",PKTABLE_NAME" + V + ",PKCOLUMN_NAME" + V + ",FKTABLE_CAT" + V + ",FKTABLE_SCHEM" + V + ",FKTABLE_NAME" + V + ",FKCOLUMN_NAME" + V + ",KEY_SEQ" + S + ",UPDATE_RULE" + S + ",DELETE_RULE" + S + ",FK_NAME" + V + ",PK_NAME" + V + ",DEFERRABILITY" + S;

    /**
     * The columns of the metadata result of a type: 1 tables, 2 columns, 3 type info, 4 table
     * types, 5 procedures, 6 procedure columns, 7 best row identifier, 8 catalogs, 9 column
     * privileges, 10 cross reference, 11 exported keys, 12 imported keys, 13 index info, 14 primary
     * keys, 15 schemas, 16 table privileges, 17 UDTs, 18 version columns, 19 super types, 20 super
     * tables, 21 attributes, 22 client info, 23 functions, 24 function columns, 25 pseudo columns.
     */
    public static MetaColumn[] getMetaColumns(int metadataType) {
        String layout = metadataType >= 10 && metadataType <= 12 ? KEYS : metadataType == 18 ? LAYOUTS[7]
                : metadataType > 0 && metadataType < LAYOUTS.length ? LAYOUTS[metadataType] : null;
        if (layout == null) throw new IllegalArgumentException("metadata type " + metadataType);
        String[] items = layout.split(",");
        MetaColumn[] columns = new MetaColumn[items.length];
        for (int i = 0; i < items.length; i++) {
            int colon = items[i].indexOf(':');
            columns[i] = new MetaColumn(items[i].substring(0, colon), Integer.parseInt(items[i].substring(colon + 1)));
        }
        return columns;
    }

    private BaseConnection connection;
    private DatabaseMetaData meta;

    /** For the reflective creator: init follows. */
    public BaseDatabaseMetaData() {
    }

    public BaseDatabaseMetaData(BaseConnection connection, DatabaseMetaDataImpl meta) {
        init(connection, meta);
    }

    public void init(BaseConnection connection, DatabaseMetaDataImpl meta) {
        this.connection = connection;
        this.meta = meta;
    }

    /** The driver side's metadata; a connection that was never opened has none. */
    private DatabaseMetaData meta() throws SQLException {
        if (meta == null) throw connection.getExceptions().createException(6009);
        return meta;
    }

    @Override public Connection getConnection() { return connection; }
    @Override public String getDriverName() { return connection.driverName; }
    @Override public String getDriverVersion() { return connection.getDriverVersion(); }
    @Override public int getDriverMajorVersion() { return connection.getDriverMajorVersion(); }
    @Override public int getDriverMinorVersion() { return connection.getDriverMinorVersion(); }
    @Override public int getJDBCMajorVersion() { return 4; }
    @Override public int getJDBCMinorVersion() { return 2; }
    @Override public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        return meta().unwrap(iface);
    }
    @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || meta().isWrapperFor(iface); }

    @Override public boolean allProceduresAreCallable() throws SQLException { return meta().allProceduresAreCallable(); }
    @Override public boolean allTablesAreSelectable() throws SQLException { return meta().allTablesAreSelectable(); }
    @Override public String getURL() throws SQLException { return meta().getURL(); }
    @Override public String getUserName() throws SQLException { return meta().getUserName(); }
    @Override public boolean isReadOnly() throws SQLException { return meta().isReadOnly(); }
    @Override public boolean nullsAreSortedHigh() throws SQLException { return meta().nullsAreSortedHigh(); }
    @Override public boolean nullsAreSortedLow() throws SQLException { return meta().nullsAreSortedLow(); }
    @Override public boolean nullsAreSortedAtStart() throws SQLException { return meta().nullsAreSortedAtStart(); }
    @Override public boolean nullsAreSortedAtEnd() throws SQLException { return meta().nullsAreSortedAtEnd(); }
    @Override public String getDatabaseProductName() throws SQLException { return meta().getDatabaseProductName(); }
    @Override public String getDatabaseProductVersion() throws SQLException { return meta().getDatabaseProductVersion(); }
    @Override public boolean usesLocalFiles() throws SQLException { return meta().usesLocalFiles(); }
    @Override public boolean usesLocalFilePerTable() throws SQLException { return meta().usesLocalFilePerTable(); }
    @Override public boolean supportsMixedCaseIdentifiers() throws SQLException { return meta().supportsMixedCaseIdentifiers(); }
    @Override public boolean storesUpperCaseIdentifiers() throws SQLException { return meta().storesUpperCaseIdentifiers(); }
    @Override public boolean storesLowerCaseIdentifiers() throws SQLException { return meta().storesLowerCaseIdentifiers(); }
    @Override public boolean storesMixedCaseIdentifiers() throws SQLException { return meta().storesMixedCaseIdentifiers(); }
    @Override public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return meta().supportsMixedCaseQuotedIdentifiers(); }
    @Override public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return meta().storesUpperCaseQuotedIdentifiers(); }
    @Override public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return meta().storesLowerCaseQuotedIdentifiers(); }
    @Override public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return meta().storesMixedCaseQuotedIdentifiers(); }
    @Override public String getIdentifierQuoteString() throws SQLException { return meta().getIdentifierQuoteString(); }
    @Override public String getSQLKeywords() throws SQLException { return meta().getSQLKeywords(); }
    @Override public String getNumericFunctions() throws SQLException { return meta().getNumericFunctions(); }
    @Override public String getStringFunctions() throws SQLException { return meta().getStringFunctions(); }
    @Override public String getSystemFunctions() throws SQLException { return meta().getSystemFunctions(); }
    @Override public String getTimeDateFunctions() throws SQLException { return meta().getTimeDateFunctions(); }
    @Override public String getSearchStringEscape() throws SQLException { return meta().getSearchStringEscape(); }
    @Override public String getExtraNameCharacters() throws SQLException { return meta().getExtraNameCharacters(); }
    @Override public boolean supportsAlterTableWithAddColumn() throws SQLException { return meta().supportsAlterTableWithAddColumn(); }
    @Override public boolean supportsAlterTableWithDropColumn() throws SQLException { return meta().supportsAlterTableWithDropColumn(); }
    @Override public boolean supportsColumnAliasing() throws SQLException { return meta().supportsColumnAliasing(); }
    @Override public boolean nullPlusNonNullIsNull() throws SQLException { return meta().nullPlusNonNullIsNull(); }
    @Override public boolean supportsConvert() throws SQLException { return meta().supportsConvert(); }
    @Override public boolean supportsConvert(int a0, int a1) throws SQLException { return meta().supportsConvert(a0, a1); }
    @Override public boolean supportsTableCorrelationNames() throws SQLException { return meta().supportsTableCorrelationNames(); }
    @Override public boolean supportsDifferentTableCorrelationNames() throws SQLException { return meta().supportsDifferentTableCorrelationNames(); }
    @Override public boolean supportsExpressionsInOrderBy() throws SQLException { return meta().supportsExpressionsInOrderBy(); }
    @Override public boolean supportsOrderByUnrelated() throws SQLException { return meta().supportsOrderByUnrelated(); }
    @Override public boolean supportsGroupBy() throws SQLException { return meta().supportsGroupBy(); }
    @Override public boolean supportsGroupByUnrelated() throws SQLException { return meta().supportsGroupByUnrelated(); }
    @Override public boolean supportsGroupByBeyondSelect() throws SQLException { return meta().supportsGroupByBeyondSelect(); }
    @Override public boolean supportsLikeEscapeClause() throws SQLException { return meta().supportsLikeEscapeClause(); }
    @Override public boolean supportsMultipleResultSets() throws SQLException { return meta().supportsMultipleResultSets(); }
    @Override public boolean supportsMultipleTransactions() throws SQLException { return meta().supportsMultipleTransactions(); }
    @Override public boolean supportsNonNullableColumns() throws SQLException { return meta().supportsNonNullableColumns(); }
    @Override public boolean supportsMinimumSQLGrammar() throws SQLException { return meta().supportsMinimumSQLGrammar(); }
    @Override public boolean supportsCoreSQLGrammar() throws SQLException { return meta().supportsCoreSQLGrammar(); }
    @Override public boolean supportsExtendedSQLGrammar() throws SQLException { return meta().supportsExtendedSQLGrammar(); }
    @Override public boolean supportsANSI92EntryLevelSQL() throws SQLException { return meta().supportsANSI92EntryLevelSQL(); }
    @Override public boolean supportsANSI92IntermediateSQL() throws SQLException { return meta().supportsANSI92IntermediateSQL(); }
    @Override public boolean supportsANSI92FullSQL() throws SQLException { return meta().supportsANSI92FullSQL(); }
    @Override public boolean supportsIntegrityEnhancementFacility() throws SQLException { return meta().supportsIntegrityEnhancementFacility(); }
    @Override public boolean supportsOuterJoins() throws SQLException { return meta().supportsOuterJoins(); }
    @Override public boolean supportsFullOuterJoins() throws SQLException { return meta().supportsFullOuterJoins(); }
    @Override public boolean supportsLimitedOuterJoins() throws SQLException { return meta().supportsLimitedOuterJoins(); }
    @Override public String getSchemaTerm() throws SQLException { return meta().getSchemaTerm(); }
    @Override public String getProcedureTerm() throws SQLException { return meta().getProcedureTerm(); }
    @Override public String getCatalogTerm() throws SQLException { return meta().getCatalogTerm(); }
    @Override public boolean isCatalogAtStart() throws SQLException { return meta().isCatalogAtStart(); }
    @Override public String getCatalogSeparator() throws SQLException { return meta().getCatalogSeparator(); }
    @Override public boolean supportsSchemasInDataManipulation() throws SQLException { return meta().supportsSchemasInDataManipulation(); }
    @Override public boolean supportsSchemasInProcedureCalls() throws SQLException { return meta().supportsSchemasInProcedureCalls(); }
    @Override public boolean supportsSchemasInTableDefinitions() throws SQLException { return meta().supportsSchemasInTableDefinitions(); }
    @Override public boolean supportsSchemasInIndexDefinitions() throws SQLException { return meta().supportsSchemasInIndexDefinitions(); }
    @Override public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return meta().supportsSchemasInPrivilegeDefinitions(); }
    @Override public boolean supportsCatalogsInDataManipulation() throws SQLException { return meta().supportsCatalogsInDataManipulation(); }
    @Override public boolean supportsCatalogsInProcedureCalls() throws SQLException { return meta().supportsCatalogsInProcedureCalls(); }
    @Override public boolean supportsCatalogsInTableDefinitions() throws SQLException { return meta().supportsCatalogsInTableDefinitions(); }
    @Override public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return meta().supportsCatalogsInIndexDefinitions(); }
    @Override public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return meta().supportsCatalogsInPrivilegeDefinitions(); }
    @Override public boolean supportsPositionedDelete() throws SQLException { return meta().supportsPositionedDelete(); }
    @Override public boolean supportsPositionedUpdate() throws SQLException { return meta().supportsPositionedUpdate(); }
    @Override public boolean supportsSelectForUpdate() throws SQLException { return meta().supportsSelectForUpdate(); }
    @Override public boolean supportsStoredProcedures() throws SQLException { return meta().supportsStoredProcedures(); }
    @Override public boolean supportsSubqueriesInComparisons() throws SQLException { return meta().supportsSubqueriesInComparisons(); }
    @Override public boolean supportsSubqueriesInExists() throws SQLException { return meta().supportsSubqueriesInExists(); }
    @Override public boolean supportsSubqueriesInIns() throws SQLException { return meta().supportsSubqueriesInIns(); }
    @Override public boolean supportsSubqueriesInQuantifieds() throws SQLException { return meta().supportsSubqueriesInQuantifieds(); }
    @Override public boolean supportsCorrelatedSubqueries() throws SQLException { return meta().supportsCorrelatedSubqueries(); }
    @Override public boolean supportsUnion() throws SQLException { return meta().supportsUnion(); }
    @Override public boolean supportsUnionAll() throws SQLException { return meta().supportsUnionAll(); }
    @Override public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return meta().supportsOpenCursorsAcrossCommit(); }
    @Override public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return meta().supportsOpenCursorsAcrossRollback(); }
    @Override public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return meta().supportsOpenStatementsAcrossCommit(); }
    @Override public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return meta().supportsOpenStatementsAcrossRollback(); }
    @Override public int getMaxBinaryLiteralLength() throws SQLException { return meta().getMaxBinaryLiteralLength(); }
    @Override public int getMaxCharLiteralLength() throws SQLException { return meta().getMaxCharLiteralLength(); }
    @Override public int getMaxColumnNameLength() throws SQLException { return meta().getMaxColumnNameLength(); }
    @Override public int getMaxColumnsInGroupBy() throws SQLException { return meta().getMaxColumnsInGroupBy(); }
    @Override public int getMaxColumnsInIndex() throws SQLException { return meta().getMaxColumnsInIndex(); }
    @Override public int getMaxColumnsInOrderBy() throws SQLException { return meta().getMaxColumnsInOrderBy(); }
    @Override public int getMaxColumnsInSelect() throws SQLException { return meta().getMaxColumnsInSelect(); }
    @Override public int getMaxColumnsInTable() throws SQLException { return meta().getMaxColumnsInTable(); }
    @Override public int getMaxConnections() throws SQLException { return meta().getMaxConnections(); }
    @Override public int getMaxCursorNameLength() throws SQLException { return meta().getMaxCursorNameLength(); }
    @Override public int getMaxIndexLength() throws SQLException { return meta().getMaxIndexLength(); }
    @Override public int getMaxSchemaNameLength() throws SQLException { return meta().getMaxSchemaNameLength(); }
    @Override public int getMaxProcedureNameLength() throws SQLException { return meta().getMaxProcedureNameLength(); }
    @Override public int getMaxCatalogNameLength() throws SQLException { return meta().getMaxCatalogNameLength(); }
    @Override public int getMaxRowSize() throws SQLException { return meta().getMaxRowSize(); }
    @Override public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return meta().doesMaxRowSizeIncludeBlobs(); }
    @Override public int getMaxStatementLength() throws SQLException { return meta().getMaxStatementLength(); }
    @Override public int getMaxStatements() throws SQLException { return meta().getMaxStatements(); }
    @Override public int getMaxTableNameLength() throws SQLException { return meta().getMaxTableNameLength(); }
    @Override public int getMaxTablesInSelect() throws SQLException { return meta().getMaxTablesInSelect(); }
    @Override public int getMaxUserNameLength() throws SQLException { return meta().getMaxUserNameLength(); }
    @Override public int getDefaultTransactionIsolation() throws SQLException { return meta().getDefaultTransactionIsolation(); }
    @Override public boolean supportsTransactions() throws SQLException { return meta().supportsTransactions(); }
    @Override public boolean supportsTransactionIsolationLevel(int a0) throws SQLException { return meta().supportsTransactionIsolationLevel(a0); }
    @Override public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return meta().supportsDataDefinitionAndDataManipulationTransactions(); }
    @Override public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return meta().supportsDataManipulationTransactionsOnly(); }
    @Override public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return meta().dataDefinitionCausesTransactionCommit(); }
    @Override public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return meta().dataDefinitionIgnoredInTransactions(); }
    @Override public ResultSet getProcedures(String a0, String a1, String a2) throws SQLException { return meta().getProcedures(a0, a1, a2); }
    @Override public ResultSet getProcedureColumns(String a0, String a1, String a2, String a3) throws SQLException { return meta().getProcedureColumns(a0, a1, a2, a3); }
    @Override public ResultSet getTables(String a0, String a1, String a2, String[] a3) throws SQLException { return meta().getTables(a0, a1, a2, a3); }
    @Override public ResultSet getSchemas() throws SQLException { return meta().getSchemas(); }
    @Override public ResultSet getCatalogs() throws SQLException { return meta().getCatalogs(); }
    @Override public ResultSet getTableTypes() throws SQLException { return meta().getTableTypes(); }
    @Override public ResultSet getColumns(String a0, String a1, String a2, String a3) throws SQLException { return meta().getColumns(a0, a1, a2, a3); }
    @Override public ResultSet getColumnPrivileges(String a0, String a1, String a2, String a3) throws SQLException { return meta().getColumnPrivileges(a0, a1, a2, a3); }
    @Override public ResultSet getTablePrivileges(String a0, String a1, String a2) throws SQLException { return meta().getTablePrivileges(a0, a1, a2); }
    @Override public ResultSet getBestRowIdentifier(String a0, String a1, String a2, int a3, boolean a4) throws SQLException { return meta().getBestRowIdentifier(a0, a1, a2, a3, a4); }
    @Override public ResultSet getVersionColumns(String a0, String a1, String a2) throws SQLException { return meta().getVersionColumns(a0, a1, a2); }
    @Override public ResultSet getPrimaryKeys(String a0, String a1, String a2) throws SQLException { return meta().getPrimaryKeys(a0, a1, a2); }
    @Override public ResultSet getImportedKeys(String a0, String a1, String a2) throws SQLException { return meta().getImportedKeys(a0, a1, a2); }
    @Override public ResultSet getExportedKeys(String a0, String a1, String a2) throws SQLException { return meta().getExportedKeys(a0, a1, a2); }
    @Override public ResultSet getCrossReference(String a0, String a1, String a2, String a3, String a4, String a5) throws SQLException { return meta().getCrossReference(a0, a1, a2, a3, a4, a5); }
    @Override public ResultSet getTypeInfo() throws SQLException { return meta().getTypeInfo(); }
    @Override public ResultSet getIndexInfo(String a0, String a1, String a2, boolean a3, boolean a4) throws SQLException { return meta().getIndexInfo(a0, a1, a2, a3, a4); }
    @Override public boolean supportsResultSetType(int a0) throws SQLException { return meta().supportsResultSetType(a0); }
    @Override public boolean supportsResultSetConcurrency(int a0, int a1) throws SQLException { return meta().supportsResultSetConcurrency(a0, a1); }
    @Override public boolean ownUpdatesAreVisible(int a0) throws SQLException { return meta().ownUpdatesAreVisible(a0); }
    @Override public boolean ownDeletesAreVisible(int a0) throws SQLException { return meta().ownDeletesAreVisible(a0); }
    @Override public boolean ownInsertsAreVisible(int a0) throws SQLException { return meta().ownInsertsAreVisible(a0); }
    @Override public boolean othersUpdatesAreVisible(int a0) throws SQLException { return meta().othersUpdatesAreVisible(a0); }
    @Override public boolean othersDeletesAreVisible(int a0) throws SQLException { return meta().othersDeletesAreVisible(a0); }
    @Override public boolean othersInsertsAreVisible(int a0) throws SQLException { return meta().othersInsertsAreVisible(a0); }
    @Override public boolean updatesAreDetected(int a0) throws SQLException { return meta().updatesAreDetected(a0); }
    @Override public boolean deletesAreDetected(int a0) throws SQLException { return meta().deletesAreDetected(a0); }
    @Override public boolean insertsAreDetected(int a0) throws SQLException { return meta().insertsAreDetected(a0); }
    @Override public boolean supportsBatchUpdates() throws SQLException { return meta().supportsBatchUpdates(); }
    @Override public ResultSet getUDTs(String a0, String a1, String a2, int[] a3) throws SQLException { return meta().getUDTs(a0, a1, a2, a3); }
    @Override public boolean supportsSavepoints() throws SQLException { return meta().supportsSavepoints(); }
    @Override public boolean supportsNamedParameters() throws SQLException { return meta().supportsNamedParameters(); }
    @Override public boolean supportsMultipleOpenResults() throws SQLException { return meta().supportsMultipleOpenResults(); }
    @Override public boolean supportsGetGeneratedKeys() throws SQLException { return meta().supportsGetGeneratedKeys(); }
    @Override public ResultSet getSuperTypes(String a0, String a1, String a2) throws SQLException { return meta().getSuperTypes(a0, a1, a2); }
    @Override public ResultSet getSuperTables(String a0, String a1, String a2) throws SQLException { return meta().getSuperTables(a0, a1, a2); }
    @Override public ResultSet getAttributes(String a0, String a1, String a2, String a3) throws SQLException { return meta().getAttributes(a0, a1, a2, a3); }
    @Override public boolean supportsResultSetHoldability(int a0) throws SQLException { return meta().supportsResultSetHoldability(a0); }
    @Override public int getResultSetHoldability() throws SQLException { return meta().getResultSetHoldability(); }
    @Override public int getDatabaseMajorVersion() throws SQLException { return meta().getDatabaseMajorVersion(); }
    @Override public int getDatabaseMinorVersion() throws SQLException { return meta().getDatabaseMinorVersion(); }
    @Override public int getSQLStateType() throws SQLException { return meta().getSQLStateType(); }
    @Override public boolean locatorsUpdateCopy() throws SQLException { return meta().locatorsUpdateCopy(); }
    @Override public boolean supportsStatementPooling() throws SQLException { return meta().supportsStatementPooling(); }
    @Override public RowIdLifetime getRowIdLifetime() throws SQLException { return meta().getRowIdLifetime(); }
    @Override public ResultSet getSchemas(String a0, String a1) throws SQLException { return meta().getSchemas(a0, a1); }
    @Override public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return meta().supportsStoredFunctionsUsingCallSyntax(); }
    @Override public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return meta().autoCommitFailureClosesAllResultSets(); }
    @Override public ResultSet getClientInfoProperties() throws SQLException { return meta().getClientInfoProperties(); }
    @Override public ResultSet getFunctions(String a0, String a1, String a2) throws SQLException { return meta().getFunctions(a0, a1, a2); }
    @Override public ResultSet getFunctionColumns(String a0, String a1, String a2, String a3) throws SQLException { return meta().getFunctionColumns(a0, a1, a2, a3); }
    @Override public ResultSet getPseudoColumns(String a0, String a1, String a2, String a3) throws SQLException { return meta().getPseudoColumns(a0, a1, a2, a3); }
    @Override public boolean generatedKeyAlwaysReturned() throws SQLException { return meta().generatedKeyAlwaysReturned(); }
}
