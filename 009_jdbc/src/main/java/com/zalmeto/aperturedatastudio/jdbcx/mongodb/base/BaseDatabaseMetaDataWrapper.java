package com.zalmeto.aperturedatastudio.jdbcx.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/** The metadata of a connection handle: its result sets are wrapped, getConnection answers the handle. */
public class BaseDatabaseMetaDataWrapper implements DatabaseMetaData {
    protected DatabaseMetaData meta;
    protected BaseConnectionWrapper connection;

    public BaseDatabaseMetaDataWrapper() {
    }

    public BaseDatabaseMetaDataWrapper(DatabaseMetaData meta, BaseConnectionWrapper connection) {
        init(meta, connection);
    }

    public void init(DatabaseMetaData meta, BaseConnectionWrapper connection) {
        this.meta = meta;
        this.connection = connection;
    }

    protected DatabaseMetaData meta() throws SQLException {
        if (connection.isClosed()) throw connection.exceptions.createException(6009);
        return meta;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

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
    @Override public String getDriverName() throws SQLException { return meta().getDriverName(); }
    @Override public String getDriverVersion() throws SQLException { return meta().getDriverVersion(); }
    @Override public int getDriverMajorVersion() { return meta.getDriverMajorVersion(); }
    @Override public int getDriverMinorVersion() { return meta.getDriverMinorVersion(); }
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
    @Override public ResultSet getProcedures(String a0, String a1, String a2) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getProcedures(a0, a1, a2), connection); }
    @Override public ResultSet getProcedureColumns(String a0, String a1, String a2, String a3) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getProcedureColumns(a0, a1, a2, a3), connection); }
    @Override public ResultSet getTables(String a0, String a1, String a2, String[] a3) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getTables(a0, a1, a2, a3), connection); }
    @Override public ResultSet getSchemas() throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getSchemas(), connection); }
    @Override public ResultSet getCatalogs() throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getCatalogs(), connection); }
    @Override public ResultSet getTableTypes() throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getTableTypes(), connection); }
    @Override public ResultSet getColumns(String a0, String a1, String a2, String a3) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getColumns(a0, a1, a2, a3), connection); }
    @Override public ResultSet getColumnPrivileges(String a0, String a1, String a2, String a3) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getColumnPrivileges(a0, a1, a2, a3), connection); }
    @Override public ResultSet getTablePrivileges(String a0, String a1, String a2) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getTablePrivileges(a0, a1, a2), connection); }
    @Override public ResultSet getBestRowIdentifier(String a0, String a1, String a2, int a3, boolean a4) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getBestRowIdentifier(a0, a1, a2, a3, a4), connection); }
    @Override public ResultSet getVersionColumns(String a0, String a1, String a2) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getVersionColumns(a0, a1, a2), connection); }
    @Override public ResultSet getPrimaryKeys(String a0, String a1, String a2) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getPrimaryKeys(a0, a1, a2), connection); }
    @Override public ResultSet getImportedKeys(String a0, String a1, String a2) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getImportedKeys(a0, a1, a2), connection); }
    @Override public ResultSet getExportedKeys(String a0, String a1, String a2) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getExportedKeys(a0, a1, a2), connection); }
    @Override public ResultSet getCrossReference(String a0, String a1, String a2, String a3, String a4, String a5) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getCrossReference(a0, a1, a2, a3, a4, a5), connection); }
    @Override public ResultSet getTypeInfo() throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getTypeInfo(), connection); }
    @Override public ResultSet getIndexInfo(String a0, String a1, String a2, boolean a3, boolean a4) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getIndexInfo(a0, a1, a2, a3, a4), connection); }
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
    @Override public ResultSet getUDTs(String a0, String a1, String a2, int[] a3) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getUDTs(a0, a1, a2, a3), connection); }
    @Override public boolean supportsSavepoints() throws SQLException { return meta().supportsSavepoints(); }
    @Override public boolean supportsNamedParameters() throws SQLException { return meta().supportsNamedParameters(); }
    @Override public boolean supportsMultipleOpenResults() throws SQLException { return meta().supportsMultipleOpenResults(); }
    @Override public boolean supportsGetGeneratedKeys() throws SQLException { return meta().supportsGetGeneratedKeys(); }
    @Override public ResultSet getSuperTypes(String a0, String a1, String a2) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getSuperTypes(a0, a1, a2), connection); }
    @Override public ResultSet getSuperTables(String a0, String a1, String a2) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getSuperTables(a0, a1, a2), connection); }
    @Override public ResultSet getAttributes(String a0, String a1, String a2, String a3) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getAttributes(a0, a1, a2, a3), connection); }
    @Override public boolean supportsResultSetHoldability(int a0) throws SQLException { return meta().supportsResultSetHoldability(a0); }
    @Override public int getResultSetHoldability() throws SQLException { return meta().getResultSetHoldability(); }
    @Override public int getDatabaseMajorVersion() throws SQLException { return meta().getDatabaseMajorVersion(); }
    @Override public int getDatabaseMinorVersion() throws SQLException { return meta().getDatabaseMinorVersion(); }
    @Override public int getJDBCMajorVersion() throws SQLException { return meta().getJDBCMajorVersion(); }
    @Override public int getJDBCMinorVersion() throws SQLException { return meta().getJDBCMinorVersion(); }
    @Override public int getSQLStateType() throws SQLException { return meta().getSQLStateType(); }
    @Override public boolean locatorsUpdateCopy() throws SQLException { return meta().locatorsUpdateCopy(); }
    @Override public boolean supportsStatementPooling() throws SQLException { return meta().supportsStatementPooling(); }
    @Override public RowIdLifetime getRowIdLifetime() throws SQLException { return meta().getRowIdLifetime(); }
    @Override public ResultSet getSchemas(String a0, String a1) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getSchemas(a0, a1), connection); }
    @Override public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return meta().supportsStoredFunctionsUsingCallSyntax(); }
    @Override public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return meta().autoCommitFailureClosesAllResultSets(); }
    @Override public ResultSet getClientInfoProperties() throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getClientInfoProperties(), connection); }
    @Override public ResultSet getFunctions(String a0, String a1, String a2) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getFunctions(a0, a1, a2), connection); }
    @Override public ResultSet getFunctionColumns(String a0, String a1, String a2, String a3) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getFunctionColumns(a0, a1, a2, a3), connection); }
    @Override public ResultSet getPseudoColumns(String a0, String a1, String a2, String a3) throws SQLException { return DriverNames.factory.createResultSetWrapper(meta().getPseudoColumns(a0, a1, a2, a3), connection); }
    @Override public boolean generatedKeyAlwaysReturned() throws SQLException { return meta().generatedKeyAlwaysReturned(); }
    @Override public <T> T unwrap(Class<T> a0) throws SQLException { return meta().unwrap(a0); }
    @Override public boolean isWrapperFor(Class<?> a0) throws SQLException { return meta().isWrapperFor(a0); }
}
