package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The java.sql.DatabaseMetaData of a connection. The server-specific subclass fills the capability
 * fields below (null reads as false or 0) and answers the catalog requests through
 * createMetadataResult; each request is numbered by the JDBC method it serves (1 getCatalogs,
 * 2 getTables, 3 getSchemas, 4 getTableTypes, 13 getPrimaryKeys, 15 getColumns, 17 getTypeInfo...).
 */
public abstract class BaseDatabaseMetaData implements java.sql.DatabaseMetaData {
    protected BaseConnection connection;
    protected String url;
    protected String driverName = "Hive";
    protected int driverMajorVersion = 1, driverMinorVersion = 0;

    public Boolean allProceduresAreCallable;
    public Boolean allTablesAreSelectable;
    public Boolean catalogAtStart;
    public Integer catalogNameColumnSize;
    public String catalogSeparator;
    public String catalogTerm;
    public Integer columnDefaultColumnSize;
    public Integer columnNameColumnSize;
    public Boolean dataDefinitionCausesTransactionCommit;
    public Boolean dataDefinitionIgnoredInTransactions;
    public Integer databaseMajorVersion;
    public Integer databaseMinorVersion;
    public String databaseProductName;
    public String databaseProductVersion;
    public Integer defaultTransactionIsolation;
    public Boolean deletesDetectedForwardOnly;
    public Boolean deletesDetectedScrollInsensitive;
    public Boolean deletesDetectedScrollSensitive;
    public Boolean doesMaxRowSizeIncludeBlobs;
    public String extraNameCharacters;
    public String identifierQuoteString;
    public Boolean insertsDetectedForwardOnly;
    public Boolean insertsDetectedScrollInsensitive;
    public Boolean insertsDetectedScrollSensitive;
    public Integer maxBinaryLiteralLength;
    public Integer maxCatalogNameLength;
    public Integer maxCharLiteralLength;
    public Integer maxColumnNameLength;
    public Integer maxColumnsInGroupBy;
    public Integer maxColumnsInIndex;
    public Integer maxColumnsInOrderBy;
    public Integer maxColumnsInSelect;
    public Integer maxColumnsInTable;
    public Integer maxConnections;
    public Integer maxCursorNameLength;
    public Integer maxIndexLength;
    public Integer maxProcedureNameLength;
    public Integer maxRowSize;
    public Integer maxSchemaNameLength;
    public Integer maxStatementLength;
    public Integer maxStatements;
    public Integer maxTableNameLength;
    public Integer maxTablesInSelect;
    public Integer maxUserNameLength;
    public Boolean nullPlusNonNullIsNull;
    public Boolean nullsAreSortedAtEnd;
    public Boolean nullsAreSortedAtStart;
    public Boolean nullsAreSortedHigh;
    public Boolean nullsAreSortedLow;
    public String numericFunctions;
    public Boolean othersDeletesVisibleForwardOnly;
    public Boolean othersDeletesVisibleScrollInsensitive;
    public Boolean othersDeletesVisibleScrollSensitive;
    public Boolean othersInsertsVisibleForwardOnly;
    public Boolean othersInsertsVisibleScrollInsensitive;
    public Boolean othersInsertsVisibleScrollSensitive;
    public Boolean othersUpdatesVisibleForwardOnly;
    public Boolean othersUpdatesVisibleScrollInsensitive;
    public Boolean othersUpdatesVisibleScrollSensitive;
    public Boolean ownDeletesVisibleForwardOnly;
    public Boolean ownDeletesVisibleScrollInsensitive;
    public Boolean ownDeletesVisibleScrollSensitive;
    public Boolean ownInsertsVisibleForwardOnly;
    public Boolean ownInsertsVisibleScrollInsensitive;
    public Boolean ownInsertsVisibleScrollSensitive;
    public Boolean ownUpdatesVisibleForwardOnly;
    public Boolean ownUpdatesVisibleScrollInsensitive;
    public Boolean ownUpdatesVisibleScrollSensitive;
    public Integer procedureNameColumnSize;
    public String procedureTerm;
    public Boolean readOnly;
    public Integer remarksColumnSize;
    public Integer schemaNameColumnSize;
    public String schemaTerm;
    public String searchStringEscape;
    public String sqlKeywords;
    public Boolean storesLowerCaseIdentifiers;
    public Boolean storesLowerCaseQuotedIdentifiers;
    public Boolean storesMixedCaseIdentifiers;
    public Boolean storesMixedCaseQuotedIdentifiers;
    public Boolean storesUpperCaseIdentifiers;
    public Boolean storesUpperCaseQuotedIdentifiers;
    public String stringFunctions;
    public Boolean supportsANSI92EntryLevelSQL;
    public Boolean supportsANSI92FullSQL;
    public Boolean supportsANSI92IntermediateSQL;
    public Boolean supportsAlterTableWithAddColumn;
    public Boolean supportsAlterTableWithDropColumn;
    public Boolean supportsBatchUpdates;
    public Boolean supportsCatalogsInDataManipulation;
    public Boolean supportsCatalogsInIndexDefinitions;
    public Boolean supportsCatalogsInPrivilegeDefinitions;
    public Boolean supportsCatalogsInProcedureCalls;
    public Boolean supportsCatalogsInTableDefinitions;
    public Boolean supportsColumnAliasing;
    public Boolean supportsConvert;
    public Boolean supportsCoreSQLGrammar;
    public Boolean supportsCorrelatedSubqueries;
    public Boolean supportsDataDefinitionAndDataManipulationTransactions;
    public Boolean supportsDataManipulationTransactionsOnly;
    public Boolean supportsDifferentTableCorrelationNames;
    public Boolean supportsExpressionsInOrderBy;
    public Boolean supportsExtendedSQLGrammar;
    public Boolean supportsFullOuterJoins;
    public Boolean supportsGetGeneratedKeys;
    public Boolean supportsGroupBy;
    public Boolean supportsGroupByBeyondSelect;
    public Boolean supportsGroupByUnrelated;
    public Boolean supportsIntegrityEnhancementFacility;
    public Boolean supportsIsolationNone;
    public Boolean supportsIsolationReadCommitted;
    public Boolean supportsIsolationReadUncommitted;
    public Boolean supportsIsolationRepeatableRead;
    public Boolean supportsIsolationSerializable;
    public Boolean supportsLikeEscapeClause;
    public Boolean supportsLimitedOuterJoins;
    public Boolean supportsMinimumSQLGrammar;
    public Boolean supportsMixedCaseIdentifiers;
    public Boolean supportsMixedCaseQuotedIdentifiers;
    public Boolean supportsMultipleOpenResults;
    public Boolean supportsMultipleResultSets;
    public Boolean supportsMultipleTransactions;
    public Boolean supportsNamedParameters;
    public Boolean supportsNonNullableColumns;
    public Boolean supportsOpenCursorsAcrossCommit;
    public Boolean supportsOpenCursorsAcrossRollback;
    public Boolean supportsOpenStatementsAcrossCommit;
    public Boolean supportsOpenStatementsAcrossRollback;
    public Boolean supportsOrderByUnrelated;
    public Boolean supportsOuterJoinEscape;
    public Boolean supportsOuterJoins;
    public Boolean supportsPositionedDelete;
    public Boolean supportsPositionedUpdate;
    public Boolean supportsSavepoints;
    public Boolean supportsSchemasInDataManipulation;
    public Boolean supportsSchemasInIndexDefinitions;
    public Boolean supportsSchemasInPrivilegeDefinitions;
    public Boolean supportsSchemasInProcedureCalls;
    public Boolean supportsSchemasInTableDefinitions;
    public Boolean supportsSelectForUpdate;
    public Boolean supportsStoredProcedures;
    public Boolean supportsSubqueriesInComparisons;
    public Boolean supportsSubqueriesInExists;
    public Boolean supportsSubqueriesInIns;
    public Boolean supportsSubqueriesInQuantifieds;
    public Boolean supportsTableCorrelationNames;
    public Boolean supportsTransactions;
    public Boolean supportsTypeForwardOnly;
    public Boolean supportsTypeScrollInsensitive;
    public Boolean supportsTypeScrollSensitive;
    public Boolean supportsUnion;
    public Boolean supportsUnionAll;
    public String systemFunctions;
    public Integer tableNameColumnSize;
    public String timeDateFunctions;
    public Integer typeNameColumnSize;
    public Boolean updatesDetectedForwardOnly;
    public Boolean updatesDetectedScrollInsensitive;
    public Boolean updatesDetectedScrollSensitive;
    public Boolean usesLocalFilePerTable;
    public Boolean usesLocalFiles;

    public void setConnection(BaseConnection connection) {
        this.connection = connection;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /** Readies a getColumns request (15) answered from the connection's own metadata. */
    public void prepareColumns(MetadataArgs args) throws SQLException {
        prepareMetadata(15);
    }

    /** Lets the subclass load what a request needs before it is answered. */
    public void prepareMetadata(int type) throws SQLException {}

    /** The SQL text answering a request, for servers that answer by query; null when none. */
    protected String getMetadataQuery(int type, MetadataArgs args, MetadataContext dmd) throws SQLException {
        return null;
    }

    protected abstract MetadataResult createMetadataResult(int type, MetadataArgs args, MetadataContext dmd, ColumnCollection cols) throws SQLException;

    protected StringList createTableTypes() throws SQLException {
        return new StringList();
    }

    protected TypeInfoList getTypeInfoList(MetadataContext dmd) throws SQLException {
        return new TypeInfoList();
    }

    protected boolean handlesMetadataLocally() {
        return false;
    }

    /** Runs one catalog request and wraps its rows as a ResultSet. */
    protected ResultSet metadata(int type, Object[] args) throws SQLException {
        boolean[] exact = new boolean[args.length];
        // These requests take names, not patterns, except the column pattern of getColumnPrivileges.
        if (type == 7 || (type >= 9 && type <= 14) || type == 18) java.util.Arrays.fill(exact, true);
        if (type == 9) exact[4] = false;
        MetadataArgs margs = new MetadataArgs(args, exact);
        MetadataContext ctx = new MetadataContext(this, connection, type);
        prepareMetadata(type);
        ColumnCollection cols = MetadataContext.columnsOf(type);
        MetadataResult rows;
        if (type == 4) {
            rows = MetadataResult.ofStrings(cols, createTableTypes());
        } else if (type == 17) {
            rows = MetadataResult.ofTypes(cols, getTypeInfoList(ctx));
        } else {
            rows = createMetadataResult(type, margs, ctx, cols);
        }
        StatementWrapper owner = (StatementWrapper) connection.createStatement();
        rows.attach(owner.getImplementation());
        if (rows.result == null) rows.result = cols;
        return new ResultSetWrapper(owner, rows, 0);
    }

    @Override
    public boolean allProceduresAreCallable() throws java.sql.SQLException {
        return allProceduresAreCallable != null && allProceduresAreCallable;
    }

    @Override
    public boolean allTablesAreSelectable() throws java.sql.SQLException {
        return allTablesAreSelectable != null && allTablesAreSelectable;
    }

    @Override
    public java.lang.String getURL() throws java.sql.SQLException {
        return url;
    }

    @Override
    public java.lang.String getUserName() throws java.sql.SQLException {
        return connection != null ? connection.getConnectionProperties().getProperty("user") : null;
    }

    @Override
    public boolean isReadOnly() throws java.sql.SQLException {
        return readOnly != null && readOnly;
    }

    @Override
    public boolean nullsAreSortedHigh() throws java.sql.SQLException {
        return nullsAreSortedHigh != null && nullsAreSortedHigh;
    }

    @Override
    public boolean nullsAreSortedLow() throws java.sql.SQLException {
        return nullsAreSortedLow != null && nullsAreSortedLow;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws java.sql.SQLException {
        return nullsAreSortedAtStart != null && nullsAreSortedAtStart;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws java.sql.SQLException {
        return nullsAreSortedAtEnd != null && nullsAreSortedAtEnd;
    }

    @Override
    public java.lang.String getDatabaseProductName() throws java.sql.SQLException {
        return databaseProductName;
    }

    @Override
    public java.lang.String getDatabaseProductVersion() throws java.sql.SQLException {
        return databaseProductVersion;
    }

    @Override
    public java.lang.String getDriverName() throws java.sql.SQLException {
        return driverName;
    }

    @Override
    public java.lang.String getDriverVersion() throws java.sql.SQLException {
        return driverMajorVersion + "." + driverMinorVersion;
    }

    @Override
    public int getDriverMajorVersion() {
        return driverMajorVersion;
    }

    @Override
    public int getDriverMinorVersion() {
        return driverMinorVersion;
    }

    @Override
    public boolean usesLocalFiles() throws java.sql.SQLException {
        return usesLocalFiles != null && usesLocalFiles;
    }

    @Override
    public boolean usesLocalFilePerTable() throws java.sql.SQLException {
        return usesLocalFilePerTable != null && usesLocalFilePerTable;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws java.sql.SQLException {
        return supportsMixedCaseIdentifiers != null && supportsMixedCaseIdentifiers;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws java.sql.SQLException {
        return storesUpperCaseIdentifiers != null && storesUpperCaseIdentifiers;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws java.sql.SQLException {
        return storesLowerCaseIdentifiers != null && storesLowerCaseIdentifiers;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws java.sql.SQLException {
        return storesMixedCaseIdentifiers != null && storesMixedCaseIdentifiers;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws java.sql.SQLException {
        return supportsMixedCaseQuotedIdentifiers != null && supportsMixedCaseQuotedIdentifiers;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws java.sql.SQLException {
        return storesUpperCaseQuotedIdentifiers != null && storesUpperCaseQuotedIdentifiers;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws java.sql.SQLException {
        return storesLowerCaseQuotedIdentifiers != null && storesLowerCaseQuotedIdentifiers;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws java.sql.SQLException {
        return storesMixedCaseQuotedIdentifiers != null && storesMixedCaseQuotedIdentifiers;
    }

    @Override
    public java.lang.String getIdentifierQuoteString() throws java.sql.SQLException {
        return identifierQuoteString;
    }

    @Override
    public java.lang.String getSQLKeywords() throws java.sql.SQLException {
        return sqlKeywords;
    }

    @Override
    public java.lang.String getNumericFunctions() throws java.sql.SQLException {
        return numericFunctions;
    }

    @Override
    public java.lang.String getStringFunctions() throws java.sql.SQLException {
        return stringFunctions;
    }

    @Override
    public java.lang.String getSystemFunctions() throws java.sql.SQLException {
        return systemFunctions;
    }

    @Override
    public java.lang.String getTimeDateFunctions() throws java.sql.SQLException {
        return timeDateFunctions;
    }

    @Override
    public java.lang.String getSearchStringEscape() throws java.sql.SQLException {
        return searchStringEscape;
    }

    @Override
    public java.lang.String getExtraNameCharacters() throws java.sql.SQLException {
        return extraNameCharacters;
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws java.sql.SQLException {
        return supportsAlterTableWithAddColumn != null && supportsAlterTableWithAddColumn;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws java.sql.SQLException {
        return supportsAlterTableWithDropColumn != null && supportsAlterTableWithDropColumn;
    }

    @Override
    public boolean supportsColumnAliasing() throws java.sql.SQLException {
        return supportsColumnAliasing != null && supportsColumnAliasing;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws java.sql.SQLException {
        return nullPlusNonNullIsNull != null && nullPlusNonNullIsNull;
    }

    @Override
    public boolean supportsConvert() throws java.sql.SQLException {
        return supportsConvert != null && supportsConvert;
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws java.sql.SQLException {
        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws java.sql.SQLException {
        return supportsTableCorrelationNames != null && supportsTableCorrelationNames;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws java.sql.SQLException {
        return supportsDifferentTableCorrelationNames != null && supportsDifferentTableCorrelationNames;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws java.sql.SQLException {
        return supportsExpressionsInOrderBy != null && supportsExpressionsInOrderBy;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws java.sql.SQLException {
        return supportsOrderByUnrelated != null && supportsOrderByUnrelated;
    }

    @Override
    public boolean supportsGroupBy() throws java.sql.SQLException {
        return supportsGroupBy != null && supportsGroupBy;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws java.sql.SQLException {
        return supportsGroupByUnrelated != null && supportsGroupByUnrelated;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws java.sql.SQLException {
        return supportsGroupByBeyondSelect != null && supportsGroupByBeyondSelect;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws java.sql.SQLException {
        return supportsLikeEscapeClause != null && supportsLikeEscapeClause;
    }

    @Override
    public boolean supportsMultipleResultSets() throws java.sql.SQLException {
        return supportsMultipleResultSets != null && supportsMultipleResultSets;
    }

    @Override
    public boolean supportsMultipleTransactions() throws java.sql.SQLException {
        return supportsMultipleTransactions != null && supportsMultipleTransactions;
    }

    @Override
    public boolean supportsNonNullableColumns() throws java.sql.SQLException {
        return supportsNonNullableColumns != null && supportsNonNullableColumns;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws java.sql.SQLException {
        return supportsMinimumSQLGrammar != null && supportsMinimumSQLGrammar;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws java.sql.SQLException {
        return supportsCoreSQLGrammar != null && supportsCoreSQLGrammar;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws java.sql.SQLException {
        return supportsExtendedSQLGrammar != null && supportsExtendedSQLGrammar;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws java.sql.SQLException {
        return supportsANSI92EntryLevelSQL != null && supportsANSI92EntryLevelSQL;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws java.sql.SQLException {
        return supportsANSI92IntermediateSQL != null && supportsANSI92IntermediateSQL;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws java.sql.SQLException {
        return supportsANSI92FullSQL != null && supportsANSI92FullSQL;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws java.sql.SQLException {
        return supportsIntegrityEnhancementFacility != null && supportsIntegrityEnhancementFacility;
    }

    @Override
    public boolean supportsOuterJoins() throws java.sql.SQLException {
        return supportsOuterJoins != null && supportsOuterJoins;
    }

    @Override
    public boolean supportsFullOuterJoins() throws java.sql.SQLException {
        return supportsFullOuterJoins != null && supportsFullOuterJoins;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws java.sql.SQLException {
        return supportsLimitedOuterJoins != null && supportsLimitedOuterJoins;
    }

    @Override
    public java.lang.String getSchemaTerm() throws java.sql.SQLException {
        return schemaTerm;
    }

    @Override
    public java.lang.String getProcedureTerm() throws java.sql.SQLException {
        return procedureTerm;
    }

    @Override
    public java.lang.String getCatalogTerm() throws java.sql.SQLException {
        return catalogTerm;
    }

    @Override
    public boolean isCatalogAtStart() throws java.sql.SQLException {
        return catalogAtStart != null && catalogAtStart;
    }

    @Override
    public java.lang.String getCatalogSeparator() throws java.sql.SQLException {
        return catalogSeparator;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws java.sql.SQLException {
        return supportsSchemasInDataManipulation != null && supportsSchemasInDataManipulation;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws java.sql.SQLException {
        return supportsSchemasInProcedureCalls != null && supportsSchemasInProcedureCalls;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws java.sql.SQLException {
        return supportsSchemasInTableDefinitions != null && supportsSchemasInTableDefinitions;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws java.sql.SQLException {
        return supportsSchemasInIndexDefinitions != null && supportsSchemasInIndexDefinitions;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws java.sql.SQLException {
        return supportsSchemasInPrivilegeDefinitions != null && supportsSchemasInPrivilegeDefinitions;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws java.sql.SQLException {
        return supportsCatalogsInDataManipulation != null && supportsCatalogsInDataManipulation;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws java.sql.SQLException {
        return supportsCatalogsInProcedureCalls != null && supportsCatalogsInProcedureCalls;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws java.sql.SQLException {
        return supportsCatalogsInTableDefinitions != null && supportsCatalogsInTableDefinitions;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws java.sql.SQLException {
        return supportsCatalogsInIndexDefinitions != null && supportsCatalogsInIndexDefinitions;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws java.sql.SQLException {
        return supportsCatalogsInPrivilegeDefinitions != null && supportsCatalogsInPrivilegeDefinitions;
    }

    @Override
    public boolean supportsPositionedDelete() throws java.sql.SQLException {
        return supportsPositionedDelete != null && supportsPositionedDelete;
    }

    @Override
    public boolean supportsPositionedUpdate() throws java.sql.SQLException {
        return supportsPositionedUpdate != null && supportsPositionedUpdate;
    }

    @Override
    public boolean supportsSelectForUpdate() throws java.sql.SQLException {
        return supportsSelectForUpdate != null && supportsSelectForUpdate;
    }

    @Override
    public boolean supportsStoredProcedures() throws java.sql.SQLException {
        return supportsStoredProcedures != null && supportsStoredProcedures;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws java.sql.SQLException {
        return supportsSubqueriesInComparisons != null && supportsSubqueriesInComparisons;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws java.sql.SQLException {
        return supportsSubqueriesInExists != null && supportsSubqueriesInExists;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws java.sql.SQLException {
        return supportsSubqueriesInIns != null && supportsSubqueriesInIns;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws java.sql.SQLException {
        return supportsSubqueriesInQuantifieds != null && supportsSubqueriesInQuantifieds;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws java.sql.SQLException {
        return supportsCorrelatedSubqueries != null && supportsCorrelatedSubqueries;
    }

    @Override
    public boolean supportsUnion() throws java.sql.SQLException {
        return supportsUnion != null && supportsUnion;
    }

    @Override
    public boolean supportsUnionAll() throws java.sql.SQLException {
        return supportsUnionAll != null && supportsUnionAll;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws java.sql.SQLException {
        return supportsOpenCursorsAcrossCommit != null && supportsOpenCursorsAcrossCommit;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws java.sql.SQLException {
        return supportsOpenCursorsAcrossRollback != null && supportsOpenCursorsAcrossRollback;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws java.sql.SQLException {
        return supportsOpenStatementsAcrossCommit != null && supportsOpenStatementsAcrossCommit;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws java.sql.SQLException {
        return supportsOpenStatementsAcrossRollback != null && supportsOpenStatementsAcrossRollback;
    }

    @Override
    public int getMaxBinaryLiteralLength() throws java.sql.SQLException {
        return maxBinaryLiteralLength != null ? maxBinaryLiteralLength : 0;
    }

    @Override
    public int getMaxCharLiteralLength() throws java.sql.SQLException {
        return maxCharLiteralLength != null ? maxCharLiteralLength : 0;
    }

    @Override
    public int getMaxColumnNameLength() throws java.sql.SQLException {
        return maxColumnNameLength != null ? maxColumnNameLength : 0;
    }

    @Override
    public int getMaxColumnsInGroupBy() throws java.sql.SQLException {
        return maxColumnsInGroupBy != null ? maxColumnsInGroupBy : 0;
    }

    @Override
    public int getMaxColumnsInIndex() throws java.sql.SQLException {
        return maxColumnsInIndex != null ? maxColumnsInIndex : 0;
    }

    @Override
    public int getMaxColumnsInOrderBy() throws java.sql.SQLException {
        return maxColumnsInOrderBy != null ? maxColumnsInOrderBy : 0;
    }

    @Override
    public int getMaxColumnsInSelect() throws java.sql.SQLException {
        return maxColumnsInSelect != null ? maxColumnsInSelect : 0;
    }

    @Override
    public int getMaxColumnsInTable() throws java.sql.SQLException {
        return maxColumnsInTable != null ? maxColumnsInTable : 0;
    }

    @Override
    public int getMaxConnections() throws java.sql.SQLException {
        return maxConnections != null ? maxConnections : 0;
    }

    @Override
    public int getMaxCursorNameLength() throws java.sql.SQLException {
        return maxCursorNameLength != null ? maxCursorNameLength : 0;
    }

    @Override
    public int getMaxIndexLength() throws java.sql.SQLException {
        return maxIndexLength != null ? maxIndexLength : 0;
    }

    @Override
    public int getMaxSchemaNameLength() throws java.sql.SQLException {
        return maxSchemaNameLength != null ? maxSchemaNameLength : 0;
    }

    @Override
    public int getMaxProcedureNameLength() throws java.sql.SQLException {
        return maxProcedureNameLength != null ? maxProcedureNameLength : 0;
    }

    @Override
    public int getMaxCatalogNameLength() throws java.sql.SQLException {
        return maxCatalogNameLength != null ? maxCatalogNameLength : 0;
    }

    @Override
    public int getMaxRowSize() throws java.sql.SQLException {
        return maxRowSize != null ? maxRowSize : 0;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws java.sql.SQLException {
        return doesMaxRowSizeIncludeBlobs != null && doesMaxRowSizeIncludeBlobs;
    }

    @Override
    public int getMaxStatementLength() throws java.sql.SQLException {
        return maxStatementLength != null ? maxStatementLength : 0;
    }

    @Override
    public int getMaxStatements() throws java.sql.SQLException {
        return maxStatements != null ? maxStatements : 0;
    }

    @Override
    public int getMaxTableNameLength() throws java.sql.SQLException {
        return maxTableNameLength != null ? maxTableNameLength : 0;
    }

    @Override
    public int getMaxTablesInSelect() throws java.sql.SQLException {
        return maxTablesInSelect != null ? maxTablesInSelect : 0;
    }

    @Override
    public int getMaxUserNameLength() throws java.sql.SQLException {
        return maxUserNameLength != null ? maxUserNameLength : 0;
    }

    @Override
    public int getDefaultTransactionIsolation() throws java.sql.SQLException {
        return defaultTransactionIsolation != null ? defaultTransactionIsolation : 0;
    }

    @Override
    public boolean supportsTransactions() throws java.sql.SQLException {
        return supportsTransactions != null && supportsTransactions;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws java.sql.SQLException {
        switch (level) {
            case java.sql.Connection.TRANSACTION_NONE: return supportsIsolationNone != null && supportsIsolationNone;
            case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED: return supportsIsolationReadUncommitted != null && supportsIsolationReadUncommitted;
            case java.sql.Connection.TRANSACTION_READ_COMMITTED: return supportsIsolationReadCommitted != null && supportsIsolationReadCommitted;
            case java.sql.Connection.TRANSACTION_REPEATABLE_READ: return supportsIsolationRepeatableRead != null && supportsIsolationRepeatableRead;
            case java.sql.Connection.TRANSACTION_SERIALIZABLE: return supportsIsolationSerializable != null && supportsIsolationSerializable;
            default: return false;
        }
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws java.sql.SQLException {
        return supportsDataDefinitionAndDataManipulationTransactions != null && supportsDataDefinitionAndDataManipulationTransactions;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws java.sql.SQLException {
        return supportsDataManipulationTransactionsOnly != null && supportsDataManipulationTransactionsOnly;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws java.sql.SQLException {
        return dataDefinitionCausesTransactionCommit != null && dataDefinitionCausesTransactionCommit;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws java.sql.SQLException {
        return dataDefinitionIgnoredInTransactions != null && dataDefinitionIgnoredInTransactions;
    }

    @Override
    public java.sql.ResultSet getProcedures(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String procedureNamePattern) throws java.sql.SQLException {
        return metadata(5, new Object[] {null, catalog, schemaPattern, procedureNamePattern});
    }

    @Override
    public java.sql.ResultSet getProcedureColumns(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String procedureNamePattern, java.lang.String columnNamePattern) throws java.sql.SQLException {
        return metadata(6, new Object[] {null, catalog, schemaPattern, procedureNamePattern, columnNamePattern});
    }

    @Override
    public java.sql.ResultSet getTables(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String tableNamePattern, java.lang.String[] types) throws java.sql.SQLException {
        return metadata(2, new Object[] {null, catalog, schemaPattern, tableNamePattern, types});
    }

    @Override
    public java.sql.ResultSet getSchemas() throws java.sql.SQLException {
        return metadata(3, new Object[] {null, null, null});
    }

    @Override
    public java.sql.ResultSet getCatalogs() throws java.sql.SQLException {
        return metadata(1, new Object[] {null});
    }

    @Override
    public java.sql.ResultSet getTableTypes() throws java.sql.SQLException {
        return metadata(4, new Object[] {null});
    }

    @Override
    public java.sql.ResultSet getColumns(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String tableNamePattern, java.lang.String columnNamePattern) throws java.sql.SQLException {
        return metadata(15, new Object[] {null, catalog, schemaPattern, tableNamePattern, columnNamePattern});
    }

    @Override
    public java.sql.ResultSet getColumnPrivileges(java.lang.String catalog, java.lang.String schema, java.lang.String table, java.lang.String columnNamePattern) throws java.sql.SQLException {
        return metadata(9, new Object[] {null, catalog, schema, table, columnNamePattern});
    }

    @Override
    public java.sql.ResultSet getTablePrivileges(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String tableNamePattern) throws java.sql.SQLException {
        return metadata(16, new Object[] {null, catalog, schemaPattern, tableNamePattern});
    }

    @Override
    public java.sql.ResultSet getBestRowIdentifier(java.lang.String catalog, java.lang.String schema, java.lang.String table, int scope, boolean nullable) throws java.sql.SQLException {
        return metadata(7, new Object[] {null, catalog, schema, table, scope, nullable});
    }

    @Override
    public java.sql.ResultSet getVersionColumns(java.lang.String catalog, java.lang.String schema, java.lang.String table) throws java.sql.SQLException {
        return metadata(18, new Object[] {null, catalog, schema, table});
    }

    @Override
    public java.sql.ResultSet getPrimaryKeys(java.lang.String catalog, java.lang.String schema, java.lang.String table) throws java.sql.SQLException {
        return metadata(13, new Object[] {null, catalog, schema, table});
    }

    @Override
    public java.sql.ResultSet getImportedKeys(java.lang.String catalog, java.lang.String schema, java.lang.String table) throws java.sql.SQLException {
        return metadata(12, new Object[] {null, catalog, schema, table});
    }

    @Override
    public java.sql.ResultSet getExportedKeys(java.lang.String catalog, java.lang.String schema, java.lang.String table) throws java.sql.SQLException {
        return metadata(11, new Object[] {null, catalog, schema, table});
    }

    @Override
    public java.sql.ResultSet getCrossReference(java.lang.String parentCatalog, java.lang.String parentSchema, java.lang.String parentTable, java.lang.String foreignCatalog, java.lang.String foreignSchema, java.lang.String foreignTable) throws java.sql.SQLException {
        return metadata(10, new Object[] {null, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable});
    }

    @Override
    public java.sql.ResultSet getTypeInfo() throws java.sql.SQLException {
        return metadata(17, new Object[] {null});
    }

    @Override
    public java.sql.ResultSet getIndexInfo(java.lang.String catalog, java.lang.String schema, java.lang.String table, boolean unique, boolean approximate) throws java.sql.SQLException {
        return metadata(14, new Object[] {null, catalog, schema, table, unique, approximate});
    }

    @Override
    public boolean supportsResultSetType(int type) throws java.sql.SQLException {
        switch (type) {
            case java.sql.ResultSet.TYPE_FORWARD_ONLY: return supportsTypeForwardOnly != null && supportsTypeForwardOnly;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: return supportsTypeScrollInsensitive != null && supportsTypeScrollInsensitive;
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: return supportsTypeScrollSensitive != null && supportsTypeScrollSensitive;
            default: return false;
        }
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws java.sql.SQLException {
        return concurrency == java.sql.ResultSet.CONCUR_READ_ONLY && supportsResultSetType(type);
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws java.sql.SQLException {
        switch (type) {
            case java.sql.ResultSet.TYPE_FORWARD_ONLY: return ownUpdatesVisibleForwardOnly != null && ownUpdatesVisibleForwardOnly;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: return ownUpdatesVisibleScrollInsensitive != null && ownUpdatesVisibleScrollInsensitive;
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: return ownUpdatesVisibleScrollSensitive != null && ownUpdatesVisibleScrollSensitive;
            default: return false;
        }
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws java.sql.SQLException {
        switch (type) {
            case java.sql.ResultSet.TYPE_FORWARD_ONLY: return ownDeletesVisibleForwardOnly != null && ownDeletesVisibleForwardOnly;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: return ownDeletesVisibleScrollInsensitive != null && ownDeletesVisibleScrollInsensitive;
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: return ownDeletesVisibleScrollSensitive != null && ownDeletesVisibleScrollSensitive;
            default: return false;
        }
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws java.sql.SQLException {
        switch (type) {
            case java.sql.ResultSet.TYPE_FORWARD_ONLY: return ownInsertsVisibleForwardOnly != null && ownInsertsVisibleForwardOnly;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: return ownInsertsVisibleScrollInsensitive != null && ownInsertsVisibleScrollInsensitive;
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: return ownInsertsVisibleScrollSensitive != null && ownInsertsVisibleScrollSensitive;
            default: return false;
        }
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws java.sql.SQLException {
        switch (type) {
            case java.sql.ResultSet.TYPE_FORWARD_ONLY: return othersUpdatesVisibleForwardOnly != null && othersUpdatesVisibleForwardOnly;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: return othersUpdatesVisibleScrollInsensitive != null && othersUpdatesVisibleScrollInsensitive;
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: return othersUpdatesVisibleScrollSensitive != null && othersUpdatesVisibleScrollSensitive;
            default: return false;
        }
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws java.sql.SQLException {
        switch (type) {
            case java.sql.ResultSet.TYPE_FORWARD_ONLY: return othersDeletesVisibleForwardOnly != null && othersDeletesVisibleForwardOnly;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: return othersDeletesVisibleScrollInsensitive != null && othersDeletesVisibleScrollInsensitive;
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: return othersDeletesVisibleScrollSensitive != null && othersDeletesVisibleScrollSensitive;
            default: return false;
        }
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws java.sql.SQLException {
        switch (type) {
            case java.sql.ResultSet.TYPE_FORWARD_ONLY: return othersInsertsVisibleForwardOnly != null && othersInsertsVisibleForwardOnly;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: return othersInsertsVisibleScrollInsensitive != null && othersInsertsVisibleScrollInsensitive;
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: return othersInsertsVisibleScrollSensitive != null && othersInsertsVisibleScrollSensitive;
            default: return false;
        }
    }

    @Override
    public boolean updatesAreDetected(int type) throws java.sql.SQLException {
        switch (type) {
            case java.sql.ResultSet.TYPE_FORWARD_ONLY: return updatesDetectedForwardOnly != null && updatesDetectedForwardOnly;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: return updatesDetectedScrollInsensitive != null && updatesDetectedScrollInsensitive;
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: return updatesDetectedScrollSensitive != null && updatesDetectedScrollSensitive;
            default: return false;
        }
    }

    @Override
    public boolean deletesAreDetected(int type) throws java.sql.SQLException {
        switch (type) {
            case java.sql.ResultSet.TYPE_FORWARD_ONLY: return deletesDetectedForwardOnly != null && deletesDetectedForwardOnly;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: return deletesDetectedScrollInsensitive != null && deletesDetectedScrollInsensitive;
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: return deletesDetectedScrollSensitive != null && deletesDetectedScrollSensitive;
            default: return false;
        }
    }

    @Override
    public boolean insertsAreDetected(int type) throws java.sql.SQLException {
        switch (type) {
            case java.sql.ResultSet.TYPE_FORWARD_ONLY: return insertsDetectedForwardOnly != null && insertsDetectedForwardOnly;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE: return insertsDetectedScrollInsensitive != null && insertsDetectedScrollInsensitive;
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE: return insertsDetectedScrollSensitive != null && insertsDetectedScrollSensitive;
            default: return false;
        }
    }

    @Override
    public boolean supportsBatchUpdates() throws java.sql.SQLException {
        return supportsBatchUpdates != null && supportsBatchUpdates;
    }

    @Override
    public java.sql.ResultSet getUDTs(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String typeNamePattern, int[] types) throws java.sql.SQLException {
        return metadata(19, new Object[] {null, catalog, schemaPattern, typeNamePattern, types});
    }

    @Override
    public java.sql.Connection getConnection() throws java.sql.SQLException {
        return connection;
    }

    @Override
    public boolean supportsSavepoints() throws java.sql.SQLException {
        return supportsSavepoints != null && supportsSavepoints;
    }

    @Override
    public boolean supportsNamedParameters() throws java.sql.SQLException {
        return supportsNamedParameters != null && supportsNamedParameters;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws java.sql.SQLException {
        return supportsMultipleOpenResults != null && supportsMultipleOpenResults;
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws java.sql.SQLException {
        return supportsGetGeneratedKeys != null && supportsGetGeneratedKeys;
    }

    @Override
    public java.sql.ResultSet getSuperTypes(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String typeNamePattern) throws java.sql.SQLException {
        return metadata(20, new Object[] {null, catalog, schemaPattern, typeNamePattern});
    }

    @Override
    public java.sql.ResultSet getSuperTables(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String tableNamePattern) throws java.sql.SQLException {
        return metadata(21, new Object[] {null, catalog, schemaPattern, tableNamePattern});
    }

    @Override
    public java.sql.ResultSet getAttributes(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String typeNamePattern, java.lang.String attributeNamePattern) throws java.sql.SQLException {
        return metadata(22, new Object[] {null, catalog, schemaPattern, typeNamePattern, attributeNamePattern});
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws java.sql.SQLException {
        return holdability == java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getResultSetHoldability() throws java.sql.SQLException {
        return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getDatabaseMajorVersion() throws java.sql.SQLException {
        return databaseMajorVersion != null ? databaseMajorVersion : 0;
    }

    @Override
    public int getDatabaseMinorVersion() throws java.sql.SQLException {
        return databaseMinorVersion != null ? databaseMinorVersion : 0;
    }

    @Override
    public int getJDBCMajorVersion() throws java.sql.SQLException {
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws java.sql.SQLException {
        return 2;
    }

    @Override
    public int getSQLStateType() throws java.sql.SQLException {
        return sqlStateSQL;
    }

    @Override
    public boolean locatorsUpdateCopy() throws java.sql.SQLException {
        return false;
    }

    @Override
    public boolean supportsStatementPooling() throws java.sql.SQLException {
        return false;
    }

    @Override
    public java.sql.RowIdLifetime getRowIdLifetime() throws java.sql.SQLException {
        return java.sql.RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public java.sql.ResultSet getSchemas(java.lang.String catalog, java.lang.String schemaPattern) throws java.sql.SQLException {
        // SchemasResultSet takes the schema pattern first and the catalog after it.
        return metadata(3, new Object[] {null, schemaPattern, catalog});
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws java.sql.SQLException {
        return false;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws java.sql.SQLException {
        return false;
    }

    @Override
    public java.sql.ResultSet getClientInfoProperties() throws java.sql.SQLException {
        return metadata(26, new Object[] {null});
    }

    @Override
    public java.sql.ResultSet getFunctions(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String functionNamePattern) throws java.sql.SQLException {
        return metadata(23, new Object[] {null, catalog, schemaPattern, functionNamePattern});
    }

    @Override
    public java.sql.ResultSet getFunctionColumns(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String functionNamePattern, java.lang.String columnNamePattern) throws java.sql.SQLException {
        return metadata(24, new Object[] {null, catalog, schemaPattern, functionNamePattern, columnNamePattern});
    }

    @Override
    public java.sql.ResultSet getPseudoColumns(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String tableNamePattern, java.lang.String columnNamePattern) throws java.sql.SQLException {
        return metadata(25, new Object[] {null, catalog, schemaPattern, tableNamePattern, columnNamePattern});
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws java.sql.SQLException {
        return false;
    }
    @Override
    public <T> T unwrap(java.lang.Class<T> iface) throws java.sql.SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new java.sql.SQLException("not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> iface) throws java.sql.SQLException {
        return iface.isInstance(this);
    }
}
