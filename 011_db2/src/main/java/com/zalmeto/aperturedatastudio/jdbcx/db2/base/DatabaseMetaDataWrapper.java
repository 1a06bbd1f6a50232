package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.ConnectionFactory;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The database metadata of a connection handle; its result sets are wrapped for the handle. */
public class DatabaseMetaDataWrapper implements DatabaseMetaData {
  public DatabaseMetaData metaData;
  public BaseConnectionWrapper connectionWrapper;

  /** Made by name for the reflective creators; initMetaDataWrapper or init sets it up. */
  public DatabaseMetaDataWrapper() {
  }

  public DatabaseMetaDataWrapper(DatabaseMetaData metaData, BaseConnectionWrapper connectionWrapper) {
    initMetaDataWrapper(metaData, connectionWrapper);
  }

  public void initMetaDataWrapper(DatabaseMetaData metaData, BaseConnectionWrapper connectionWrapper) {
    this.metaData = metaData;
    this.connectionWrapper = connectionWrapper;
  }

  public void init(DatabaseMetaData metaData, BaseConnectionWrapper connectionWrapper) {
    initMetaDataWrapper(metaData, connectionWrapper);
  }

  protected DatabaseMetaData metaData() throws SQLException {
    if (connectionWrapper.isClosed())
      throw new SQLException("The connection is closed", "08003");
    return metaData;
  }

  protected ResultSet wrap(ResultSet rs) throws SQLException {
    return rs == null ? null : ConnectionFactory.creator.createWrappedResultSetFromSet(rs, connectionWrapper);
  }

  @Override public java.sql.Connection getConnection() { return connectionWrapper; }
  @Override public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : metaData.unwrap(iface); }
  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || metaData.isWrapperFor(iface); }

  @Override public boolean allProceduresAreCallable() throws java.sql.SQLException { return metaData().allProceduresAreCallable(); }
  @Override public boolean allTablesAreSelectable() throws java.sql.SQLException { return metaData().allTablesAreSelectable(); }
  @Override public boolean autoCommitFailureClosesAllResultSets() throws java.sql.SQLException { return metaData().autoCommitFailureClosesAllResultSets(); }
  @Override public boolean dataDefinitionCausesTransactionCommit() throws java.sql.SQLException { return metaData().dataDefinitionCausesTransactionCommit(); }
  @Override public boolean dataDefinitionIgnoredInTransactions() throws java.sql.SQLException { return metaData().dataDefinitionIgnoredInTransactions(); }
  @Override public boolean deletesAreDetected(int p0) throws java.sql.SQLException { return metaData().deletesAreDetected(p0); }
  @Override public boolean doesMaxRowSizeIncludeBlobs() throws java.sql.SQLException { return metaData().doesMaxRowSizeIncludeBlobs(); }
  @Override public boolean generatedKeyAlwaysReturned() throws java.sql.SQLException { return metaData().generatedKeyAlwaysReturned(); }
  @Override public boolean insertsAreDetected(int p0) throws java.sql.SQLException { return metaData().insertsAreDetected(p0); }
  @Override public boolean isCatalogAtStart() throws java.sql.SQLException { return metaData().isCatalogAtStart(); }
  @Override public boolean isReadOnly() throws java.sql.SQLException { return metaData().isReadOnly(); }
  @Override public boolean locatorsUpdateCopy() throws java.sql.SQLException { return metaData().locatorsUpdateCopy(); }
  @Override public boolean nullPlusNonNullIsNull() throws java.sql.SQLException { return metaData().nullPlusNonNullIsNull(); }
  @Override public boolean nullsAreSortedAtEnd() throws java.sql.SQLException { return metaData().nullsAreSortedAtEnd(); }
  @Override public boolean nullsAreSortedAtStart() throws java.sql.SQLException { return metaData().nullsAreSortedAtStart(); }
  @Override public boolean nullsAreSortedHigh() throws java.sql.SQLException { return metaData().nullsAreSortedHigh(); }
  @Override public boolean nullsAreSortedLow() throws java.sql.SQLException { return metaData().nullsAreSortedLow(); }
  @Override public boolean othersDeletesAreVisible(int p0) throws java.sql.SQLException { return metaData().othersDeletesAreVisible(p0); }
  @Override public boolean othersInsertsAreVisible(int p0) throws java.sql.SQLException { return metaData().othersInsertsAreVisible(p0); }
  @Override public boolean othersUpdatesAreVisible(int p0) throws java.sql.SQLException { return metaData().othersUpdatesAreVisible(p0); }
  @Override public boolean ownDeletesAreVisible(int p0) throws java.sql.SQLException { return metaData().ownDeletesAreVisible(p0); }
  @Override public boolean ownInsertsAreVisible(int p0) throws java.sql.SQLException { return metaData().ownInsertsAreVisible(p0); }
  @Override public boolean ownUpdatesAreVisible(int p0) throws java.sql.SQLException { return metaData().ownUpdatesAreVisible(p0); }
  @Override public boolean storesLowerCaseIdentifiers() throws java.sql.SQLException { return metaData().storesLowerCaseIdentifiers(); }
  @Override public boolean storesLowerCaseQuotedIdentifiers() throws java.sql.SQLException { return metaData().storesLowerCaseQuotedIdentifiers(); }
  @Override public boolean storesMixedCaseIdentifiers() throws java.sql.SQLException { return metaData().storesMixedCaseIdentifiers(); }
  @Override public boolean storesMixedCaseQuotedIdentifiers() throws java.sql.SQLException { return metaData().storesMixedCaseQuotedIdentifiers(); }
  @Override public boolean storesUpperCaseIdentifiers() throws java.sql.SQLException { return metaData().storesUpperCaseIdentifiers(); }
  @Override public boolean storesUpperCaseQuotedIdentifiers() throws java.sql.SQLException { return metaData().storesUpperCaseQuotedIdentifiers(); }
  @Override public boolean supportsANSI92EntryLevelSQL() throws java.sql.SQLException { return metaData().supportsANSI92EntryLevelSQL(); }
  @Override public boolean supportsANSI92FullSQL() throws java.sql.SQLException { return metaData().supportsANSI92FullSQL(); }
  @Override public boolean supportsANSI92IntermediateSQL() throws java.sql.SQLException { return metaData().supportsANSI92IntermediateSQL(); }
  @Override public boolean supportsAlterTableWithAddColumn() throws java.sql.SQLException { return metaData().supportsAlterTableWithAddColumn(); }
  @Override public boolean supportsAlterTableWithDropColumn() throws java.sql.SQLException { return metaData().supportsAlterTableWithDropColumn(); }
  @Override public boolean supportsBatchUpdates() throws java.sql.SQLException { return metaData().supportsBatchUpdates(); }
  @Override public boolean supportsCatalogsInDataManipulation() throws java.sql.SQLException { return metaData().supportsCatalogsInDataManipulation(); }
  @Override public boolean supportsCatalogsInIndexDefinitions() throws java.sql.SQLException { return metaData().supportsCatalogsInIndexDefinitions(); }
  @Override public boolean supportsCatalogsInPrivilegeDefinitions() throws java.sql.SQLException { return metaData().supportsCatalogsInPrivilegeDefinitions(); }
  @Override public boolean supportsCatalogsInProcedureCalls() throws java.sql.SQLException { return metaData().supportsCatalogsInProcedureCalls(); }
  @Override public boolean supportsCatalogsInTableDefinitions() throws java.sql.SQLException { return metaData().supportsCatalogsInTableDefinitions(); }
  @Override public boolean supportsColumnAliasing() throws java.sql.SQLException { return metaData().supportsColumnAliasing(); }
  @Override public boolean supportsConvert() throws java.sql.SQLException { return metaData().supportsConvert(); }
  @Override public boolean supportsConvert(int p0, int p1) throws java.sql.SQLException { return metaData().supportsConvert(p0, p1); }
  @Override public boolean supportsCoreSQLGrammar() throws java.sql.SQLException { return metaData().supportsCoreSQLGrammar(); }
  @Override public boolean supportsCorrelatedSubqueries() throws java.sql.SQLException { return metaData().supportsCorrelatedSubqueries(); }
  @Override public boolean supportsDataDefinitionAndDataManipulationTransactions() throws java.sql.SQLException { return metaData().supportsDataDefinitionAndDataManipulationTransactions(); }
  @Override public boolean supportsDataManipulationTransactionsOnly() throws java.sql.SQLException { return metaData().supportsDataManipulationTransactionsOnly(); }
  @Override public boolean supportsDifferentTableCorrelationNames() throws java.sql.SQLException { return metaData().supportsDifferentTableCorrelationNames(); }
  @Override public boolean supportsExpressionsInOrderBy() throws java.sql.SQLException { return metaData().supportsExpressionsInOrderBy(); }
  @Override public boolean supportsExtendedSQLGrammar() throws java.sql.SQLException { return metaData().supportsExtendedSQLGrammar(); }
  @Override public boolean supportsFullOuterJoins() throws java.sql.SQLException { return metaData().supportsFullOuterJoins(); }
  @Override public boolean supportsGetGeneratedKeys() throws java.sql.SQLException { return metaData().supportsGetGeneratedKeys(); }
  @Override public boolean supportsGroupBy() throws java.sql.SQLException { return metaData().supportsGroupBy(); }
  @Override public boolean supportsGroupByBeyondSelect() throws java.sql.SQLException { return metaData().supportsGroupByBeyondSelect(); }
  @Override public boolean supportsGroupByUnrelated() throws java.sql.SQLException { return metaData().supportsGroupByUnrelated(); }
  @Override public boolean supportsIntegrityEnhancementFacility() throws java.sql.SQLException { return metaData().supportsIntegrityEnhancementFacility(); }
  @Override public boolean supportsLikeEscapeClause() throws java.sql.SQLException { return metaData().supportsLikeEscapeClause(); }
  @Override public boolean supportsLimitedOuterJoins() throws java.sql.SQLException { return metaData().supportsLimitedOuterJoins(); }
  @Override public boolean supportsMinimumSQLGrammar() throws java.sql.SQLException { return metaData().supportsMinimumSQLGrammar(); }
  @Override public boolean supportsMixedCaseIdentifiers() throws java.sql.SQLException { return metaData().supportsMixedCaseIdentifiers(); }
  @Override public boolean supportsMixedCaseQuotedIdentifiers() throws java.sql.SQLException { return metaData().supportsMixedCaseQuotedIdentifiers(); }
  @Override public boolean supportsMultipleOpenResults() throws java.sql.SQLException { return metaData().supportsMultipleOpenResults(); }
  @Override public boolean supportsMultipleResultSets() throws java.sql.SQLException { return metaData().supportsMultipleResultSets(); }
  @Override public boolean supportsMultipleTransactions() throws java.sql.SQLException { return metaData().supportsMultipleTransactions(); }
  @Override public boolean supportsNamedParameters() throws java.sql.SQLException { return metaData().supportsNamedParameters(); }
  @Override public boolean supportsNonNullableColumns() throws java.sql.SQLException { return metaData().supportsNonNullableColumns(); }
  @Override public boolean supportsOpenCursorsAcrossCommit() throws java.sql.SQLException { return metaData().supportsOpenCursorsAcrossCommit(); }
  @Override public boolean supportsOpenCursorsAcrossRollback() throws java.sql.SQLException { return metaData().supportsOpenCursorsAcrossRollback(); }
  @Override public boolean supportsOpenStatementsAcrossCommit() throws java.sql.SQLException { return metaData().supportsOpenStatementsAcrossCommit(); }
  @Override public boolean supportsOpenStatementsAcrossRollback() throws java.sql.SQLException { return metaData().supportsOpenStatementsAcrossRollback(); }
  @Override public boolean supportsOrderByUnrelated() throws java.sql.SQLException { return metaData().supportsOrderByUnrelated(); }
  @Override public boolean supportsOuterJoins() throws java.sql.SQLException { return metaData().supportsOuterJoins(); }
  @Override public boolean supportsPositionedDelete() throws java.sql.SQLException { return metaData().supportsPositionedDelete(); }
  @Override public boolean supportsPositionedUpdate() throws java.sql.SQLException { return metaData().supportsPositionedUpdate(); }
  @Override public boolean supportsRefCursors() throws java.sql.SQLException { return metaData().supportsRefCursors(); }
  @Override public boolean supportsResultSetConcurrency(int p0, int p1) throws java.sql.SQLException { return metaData().supportsResultSetConcurrency(p0, p1); }
  @Override public boolean supportsResultSetHoldability(int p0) throws java.sql.SQLException { return metaData().supportsResultSetHoldability(p0); }
  @Override public boolean supportsResultSetType(int p0) throws java.sql.SQLException { return metaData().supportsResultSetType(p0); }
  @Override public boolean supportsSavepoints() throws java.sql.SQLException { return metaData().supportsSavepoints(); }
  @Override public boolean supportsSchemasInDataManipulation() throws java.sql.SQLException { return metaData().supportsSchemasInDataManipulation(); }
  @Override public boolean supportsSchemasInIndexDefinitions() throws java.sql.SQLException { return metaData().supportsSchemasInIndexDefinitions(); }
  @Override public boolean supportsSchemasInPrivilegeDefinitions() throws java.sql.SQLException { return metaData().supportsSchemasInPrivilegeDefinitions(); }
  @Override public boolean supportsSchemasInProcedureCalls() throws java.sql.SQLException { return metaData().supportsSchemasInProcedureCalls(); }
  @Override public boolean supportsSchemasInTableDefinitions() throws java.sql.SQLException { return metaData().supportsSchemasInTableDefinitions(); }
  @Override public boolean supportsSelectForUpdate() throws java.sql.SQLException { return metaData().supportsSelectForUpdate(); }
  @Override public boolean supportsSharding() throws java.sql.SQLException { return metaData().supportsSharding(); }
  @Override public boolean supportsStatementPooling() throws java.sql.SQLException { return metaData().supportsStatementPooling(); }
  @Override public boolean supportsStoredFunctionsUsingCallSyntax() throws java.sql.SQLException { return metaData().supportsStoredFunctionsUsingCallSyntax(); }
  @Override public boolean supportsStoredProcedures() throws java.sql.SQLException { return metaData().supportsStoredProcedures(); }
  @Override public boolean supportsSubqueriesInComparisons() throws java.sql.SQLException { return metaData().supportsSubqueriesInComparisons(); }
  @Override public boolean supportsSubqueriesInExists() throws java.sql.SQLException { return metaData().supportsSubqueriesInExists(); }
  @Override public boolean supportsSubqueriesInIns() throws java.sql.SQLException { return metaData().supportsSubqueriesInIns(); }
  @Override public boolean supportsSubqueriesInQuantifieds() throws java.sql.SQLException { return metaData().supportsSubqueriesInQuantifieds(); }
  @Override public boolean supportsTableCorrelationNames() throws java.sql.SQLException { return metaData().supportsTableCorrelationNames(); }
  @Override public boolean supportsTransactionIsolationLevel(int p0) throws java.sql.SQLException { return metaData().supportsTransactionIsolationLevel(p0); }
  @Override public boolean supportsTransactions() throws java.sql.SQLException { return metaData().supportsTransactions(); }
  @Override public boolean supportsUnion() throws java.sql.SQLException { return metaData().supportsUnion(); }
  @Override public boolean supportsUnionAll() throws java.sql.SQLException { return metaData().supportsUnionAll(); }
  @Override public boolean updatesAreDetected(int p0) throws java.sql.SQLException { return metaData().updatesAreDetected(p0); }
  @Override public boolean usesLocalFilePerTable() throws java.sql.SQLException { return metaData().usesLocalFilePerTable(); }
  @Override public boolean usesLocalFiles() throws java.sql.SQLException { return metaData().usesLocalFiles(); }
  @Override public int getDatabaseMajorVersion() throws java.sql.SQLException { return metaData().getDatabaseMajorVersion(); }
  @Override public int getDatabaseMinorVersion() throws java.sql.SQLException { return metaData().getDatabaseMinorVersion(); }
  @Override public int getDefaultTransactionIsolation() throws java.sql.SQLException { return metaData().getDefaultTransactionIsolation(); }
  @Override public int getDriverMajorVersion() { return metaData.getDriverMajorVersion(); }
  @Override public int getDriverMinorVersion() { return metaData.getDriverMinorVersion(); }
  @Override public int getJDBCMajorVersion() throws java.sql.SQLException { return metaData().getJDBCMajorVersion(); }
  @Override public int getJDBCMinorVersion() throws java.sql.SQLException { return metaData().getJDBCMinorVersion(); }
  @Override public int getMaxBinaryLiteralLength() throws java.sql.SQLException { return metaData().getMaxBinaryLiteralLength(); }
  @Override public int getMaxCatalogNameLength() throws java.sql.SQLException { return metaData().getMaxCatalogNameLength(); }
  @Override public int getMaxCharLiteralLength() throws java.sql.SQLException { return metaData().getMaxCharLiteralLength(); }
  @Override public int getMaxColumnNameLength() throws java.sql.SQLException { return metaData().getMaxColumnNameLength(); }
  @Override public int getMaxColumnsInGroupBy() throws java.sql.SQLException { return metaData().getMaxColumnsInGroupBy(); }
  @Override public int getMaxColumnsInIndex() throws java.sql.SQLException { return metaData().getMaxColumnsInIndex(); }
  @Override public int getMaxColumnsInOrderBy() throws java.sql.SQLException { return metaData().getMaxColumnsInOrderBy(); }
  @Override public int getMaxColumnsInSelect() throws java.sql.SQLException { return metaData().getMaxColumnsInSelect(); }
  @Override public int getMaxColumnsInTable() throws java.sql.SQLException { return metaData().getMaxColumnsInTable(); }
  @Override public int getMaxConnections() throws java.sql.SQLException { return metaData().getMaxConnections(); }
  @Override public int getMaxCursorNameLength() throws java.sql.SQLException { return metaData().getMaxCursorNameLength(); }
  @Override public int getMaxIndexLength() throws java.sql.SQLException { return metaData().getMaxIndexLength(); }
  @Override public int getMaxProcedureNameLength() throws java.sql.SQLException { return metaData().getMaxProcedureNameLength(); }
  @Override public int getMaxRowSize() throws java.sql.SQLException { return metaData().getMaxRowSize(); }
  @Override public int getMaxSchemaNameLength() throws java.sql.SQLException { return metaData().getMaxSchemaNameLength(); }
  @Override public int getMaxStatementLength() throws java.sql.SQLException { return metaData().getMaxStatementLength(); }
  @Override public int getMaxStatements() throws java.sql.SQLException { return metaData().getMaxStatements(); }
  @Override public int getMaxTableNameLength() throws java.sql.SQLException { return metaData().getMaxTableNameLength(); }
  @Override public int getMaxTablesInSelect() throws java.sql.SQLException { return metaData().getMaxTablesInSelect(); }
  @Override public int getMaxUserNameLength() throws java.sql.SQLException { return metaData().getMaxUserNameLength(); }
  @Override public int getResultSetHoldability() throws java.sql.SQLException { return metaData().getResultSetHoldability(); }
  @Override public int getSQLStateType() throws java.sql.SQLException { return metaData().getSQLStateType(); }
  @Override public java.lang.String getCatalogSeparator() throws java.sql.SQLException { return metaData().getCatalogSeparator(); }
  @Override public java.lang.String getCatalogTerm() throws java.sql.SQLException { return metaData().getCatalogTerm(); }
  @Override public java.lang.String getDatabaseProductName() throws java.sql.SQLException { return metaData().getDatabaseProductName(); }
  @Override public java.lang.String getDatabaseProductVersion() throws java.sql.SQLException { return metaData().getDatabaseProductVersion(); }
  @Override public java.lang.String getDriverName() throws java.sql.SQLException { return metaData().getDriverName(); }
  @Override public java.lang.String getDriverVersion() throws java.sql.SQLException { return metaData().getDriverVersion(); }
  @Override public java.lang.String getExtraNameCharacters() throws java.sql.SQLException { return metaData().getExtraNameCharacters(); }
  @Override public java.lang.String getIdentifierQuoteString() throws java.sql.SQLException { return metaData().getIdentifierQuoteString(); }
  @Override public java.lang.String getNumericFunctions() throws java.sql.SQLException { return metaData().getNumericFunctions(); }
  @Override public java.lang.String getProcedureTerm() throws java.sql.SQLException { return metaData().getProcedureTerm(); }
  @Override public java.lang.String getSQLKeywords() throws java.sql.SQLException { return metaData().getSQLKeywords(); }
  @Override public java.lang.String getSchemaTerm() throws java.sql.SQLException { return metaData().getSchemaTerm(); }
  @Override public java.lang.String getSearchStringEscape() throws java.sql.SQLException { return metaData().getSearchStringEscape(); }
  @Override public java.lang.String getStringFunctions() throws java.sql.SQLException { return metaData().getStringFunctions(); }
  @Override public java.lang.String getSystemFunctions() throws java.sql.SQLException { return metaData().getSystemFunctions(); }
  @Override public java.lang.String getTimeDateFunctions() throws java.sql.SQLException { return metaData().getTimeDateFunctions(); }
  @Override public java.lang.String getURL() throws java.sql.SQLException { return metaData().getURL(); }
  @Override public java.lang.String getUserName() throws java.sql.SQLException { return metaData().getUserName(); }
  @Override public java.sql.ResultSet getAttributes(java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3) throws java.sql.SQLException { return wrap(metaData().getAttributes(p0, p1, p2, p3)); }
  @Override public java.sql.ResultSet getBestRowIdentifier(java.lang.String p0, java.lang.String p1, java.lang.String p2, int p3, boolean p4) throws java.sql.SQLException { return wrap(metaData().getBestRowIdentifier(p0, p1, p2, p3, p4)); }
  @Override public java.sql.ResultSet getCatalogs() throws java.sql.SQLException { return wrap(metaData().getCatalogs()); }
  @Override public java.sql.ResultSet getClientInfoProperties() throws java.sql.SQLException { return wrap(metaData().getClientInfoProperties()); }
  @Override public java.sql.ResultSet getColumnPrivileges(java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3) throws java.sql.SQLException { return wrap(metaData().getColumnPrivileges(p0, p1, p2, p3)); }
  @Override public java.sql.ResultSet getColumns(java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3) throws java.sql.SQLException { return wrap(metaData().getColumns(p0, p1, p2, p3)); }
  @Override public java.sql.ResultSet getCrossReference(java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3, java.lang.String p4, java.lang.String p5) throws java.sql.SQLException { return wrap(metaData().getCrossReference(p0, p1, p2, p3, p4, p5)); }
  @Override public java.sql.ResultSet getExportedKeys(java.lang.String p0, java.lang.String p1, java.lang.String p2) throws java.sql.SQLException { return wrap(metaData().getExportedKeys(p0, p1, p2)); }
  @Override public java.sql.ResultSet getFunctionColumns(java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3) throws java.sql.SQLException { return wrap(metaData().getFunctionColumns(p0, p1, p2, p3)); }
  @Override public java.sql.ResultSet getFunctions(java.lang.String p0, java.lang.String p1, java.lang.String p2) throws java.sql.SQLException { return wrap(metaData().getFunctions(p0, p1, p2)); }
  @Override public java.sql.ResultSet getImportedKeys(java.lang.String p0, java.lang.String p1, java.lang.String p2) throws java.sql.SQLException { return wrap(metaData().getImportedKeys(p0, p1, p2)); }
  @Override public java.sql.ResultSet getIndexInfo(java.lang.String p0, java.lang.String p1, java.lang.String p2, boolean p3, boolean p4) throws java.sql.SQLException { return wrap(metaData().getIndexInfo(p0, p1, p2, p3, p4)); }
  @Override public java.sql.ResultSet getPrimaryKeys(java.lang.String p0, java.lang.String p1, java.lang.String p2) throws java.sql.SQLException { return wrap(metaData().getPrimaryKeys(p0, p1, p2)); }
  @Override public java.sql.ResultSet getProcedureColumns(java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3) throws java.sql.SQLException { return wrap(metaData().getProcedureColumns(p0, p1, p2, p3)); }
  @Override public java.sql.ResultSet getProcedures(java.lang.String p0, java.lang.String p1, java.lang.String p2) throws java.sql.SQLException { return wrap(metaData().getProcedures(p0, p1, p2)); }
  @Override public java.sql.ResultSet getPseudoColumns(java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3) throws java.sql.SQLException { return wrap(metaData().getPseudoColumns(p0, p1, p2, p3)); }
  @Override public java.sql.ResultSet getSchemas() throws java.sql.SQLException { return wrap(metaData().getSchemas()); }
  @Override public java.sql.ResultSet getSchemas(java.lang.String p0, java.lang.String p1) throws java.sql.SQLException { return wrap(metaData().getSchemas(p0, p1)); }
  @Override public java.sql.ResultSet getSuperTables(java.lang.String p0, java.lang.String p1, java.lang.String p2) throws java.sql.SQLException { return wrap(metaData().getSuperTables(p0, p1, p2)); }
  @Override public java.sql.ResultSet getSuperTypes(java.lang.String p0, java.lang.String p1, java.lang.String p2) throws java.sql.SQLException { return wrap(metaData().getSuperTypes(p0, p1, p2)); }
  @Override public java.sql.ResultSet getTablePrivileges(java.lang.String p0, java.lang.String p1, java.lang.String p2) throws java.sql.SQLException { return wrap(metaData().getTablePrivileges(p0, p1, p2)); }
  @Override public java.sql.ResultSet getTableTypes() throws java.sql.SQLException { return wrap(metaData().getTableTypes()); }
  @Override public java.sql.ResultSet getTables(java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String[] p3) throws java.sql.SQLException { return wrap(metaData().getTables(p0, p1, p2, p3)); }
  @Override public java.sql.ResultSet getTypeInfo() throws java.sql.SQLException { return wrap(metaData().getTypeInfo()); }
  @Override public java.sql.ResultSet getUDTs(java.lang.String p0, java.lang.String p1, java.lang.String p2, int[] p3) throws java.sql.SQLException { return wrap(metaData().getUDTs(p0, p1, p2, p3)); }
  @Override public java.sql.ResultSet getVersionColumns(java.lang.String p0, java.lang.String p1, java.lang.String p2) throws java.sql.SQLException { return wrap(metaData().getVersionColumns(p0, p1, p2)); }
  @Override public java.sql.RowIdLifetime getRowIdLifetime() throws java.sql.SQLException { return metaData().getRowIdLifetime(); }
  @Override public long getMaxLogicalLobSize() throws java.sql.SQLException { return metaData().getMaxLogicalLobSize(); }
}
