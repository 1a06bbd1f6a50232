/*
 * Captures a one-time copy of a JDBC DatabaseMetaData's capability flags, size limits and
 * descriptive strings so they can be handed on to a PhoenixMetaData. loadFrom reads the values
 * from the source through its standard getters and stores each in a private field. copyTo then
 * writes those stored values straight into the destination's fields of the same name. The two
 * calls must run in that order: calling copyTo on a fresh snapshot passes on Java defaults (false,
 * 0 and null). Values are captured once, so anything the source would report differently later is
 * not seen until loadFrom runs again.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Helper class used to add DatabaseMetaData to Phoenix metadata
 */
public class DatabaseMetadataSnapshot {

   /**
    * Field names drop the Are and Is verb forms of the DatabaseMetaData getters they are read from
    * (allProceduresAreCallable becomes allProceduresCallable, isReadOnly becomes readOnly), so
    * match a field to its getter by the assignment in loadFrom, not by spelling.
    */
   private boolean allProceduresCallable;
   private boolean allTablesSelectable;
   /**
    * Holds the source's read-only state as it was when loadFrom ran; a later change on the live
    * connection is not reflected here or in any destination filled from this snapshot.
    */
   private boolean readOnly;
   /**
    * The four null-ordering flags are read independently from the source and copied as they are;
    * nothing here checks that they agree with one another, so a caller choosing a null ordering
    * must decide which flag wins.
    */
   private boolean nullsSortedHigh;
   private boolean nullsSortedLow;
   private boolean nullsSortedAtStart;
   private boolean nullsSortedAtEnd;
   /**
    * Product name and version are free-form driver strings kept exactly as returned, null
    * included; the numeric version parts are held separately in databaseMajorVersion and
    * databaseMinorVersion.
    */
   private String databaseProductName;
   private String databaseProductVersion;
   /**
    * Whether the database keeps tables in local files, and whether it uses one file per table.
    */
   private boolean usesLocalFiles;
   private boolean usesLocalFilePerTable;
   /**
    * Unquoted identifier handling: this flag says whether mixed case is kept as written, and the
    * three stores flags say how the database folds case when it stores such names; the quoted
    * flags below hold the same facts for quoted names.
    */
   private boolean supportsMixedCaseIdentifiers;
   private boolean storesUpperCaseIdentifiers;
   private boolean storesLowerCaseIdentifiers;
   private boolean storesMixedCaseIdentifiers;
   private boolean supportsMixedCaseQuotedIdentifiers;
   private boolean storesUpperCaseQuotedIdentifiers;
   private boolean storesLowerCaseQuotedIdentifiers;
   private boolean storesMixedCaseQuotedIdentifiers;
   /**
    * Under JDBC a single space here means identifier quoting is not supported, so code that wraps
    * names in this string should test for that value first or it will surround names with spaces.
    */
   private String identifierQuoteString;
   /**
    * This and the four function lists that follow are comma-separated name lists as the driver
    * returns them; they are kept as single strings and never split, trimmed or checked here.
    */
   private String sqlKeywords;
   private String numericFunctions;
   private String stringFunctions;
   private String systemFunctions;
   private String timeDateFunctions;
   /**
    * Escape string for the underscore and percent wildcards in metadata pattern arguments such as
    * table name patterns; a table literally named a_b must be passed with this escape before the
    * underscore to match only itself.
    */
   private String searchStringEscape;
   /**
    * Characters beyond letters, digits and underscore that may appear in unquoted identifiers; an
    * empty string means there are none.
    */
   private String extraNameCharacters;
   private boolean supportsAlterTableWithAddColumn;
   private boolean supportsAlterTableWithDropColumn;
   private boolean supportsColumnAliasing;
   /**
    * True when concatenating a null with a non-null value yields null.
    */
   private boolean nullPlusNonNullIsNull;
   private boolean supportsConvert;
   private boolean supportsTableCorrelationNames;
   private boolean supportsDifferentTableCorrelationNames;
   /**
    * Ordering and grouping capabilities, such as whether ORDER BY or GROUP BY may name columns
    * that are not in the select list.
    */
   private boolean supportsExpressionsInOrderBy;
   private boolean supportsOrderByUnrelated;
   private boolean supportsGroupBy;
   private boolean supportsGroupByUnrelated;
   private boolean supportsGroupByBeyondSelect;
   private boolean supportsLikeEscapeClause;
   private boolean supportsMultipleResultSets;
   private boolean supportsMultipleTransactions;
   private boolean supportsNonNullableColumns;
   /**
    * Grammar and ANSI-92 levels are separate flags, so a caller that wants the highest supported
    * level has to test them from the top down itself.
    */
   private boolean supportsMinimumSqlGrammar;
   private boolean supportsCoreSqlGrammar;
   private boolean supportsExtendedSqlGrammar;
   private boolean supportsAnsi92EntryLevelSql;
   private boolean supportsAnsi92IntermediateSql;
   private boolean supportsAnsi92FullSql;
   private boolean supportsIntegrityEnhancementFacility;
   /**
    * The three outer join flags are stored independently; none is derived from another.
    */
   private boolean supportsOuterJoins;
   private boolean supportsFullOuterJoins;
   private boolean supportsLimitedOuterJoins;
   /**
    * Vendor words for schema, procedure and catalog, followed by how a catalog sits in a qualified
    * name: catalogAtStart says whether it leads the name and catalogSeparator is the text placed
    * between catalog and table.
    */
   private String schemaTerm;
   private String procedureTerm;
   private String catalogTerm;
   private boolean catalogAtStart;
   private String catalogSeparator;
   /**
    * These ten flags record, per kind of statement, whether a schema-qualified or
    * catalog-qualified name may be used there.
    */
   private boolean supportsSchemasInDataManipulation;
   private boolean supportsSchemasInProcedureCalls;
   private boolean supportsSchemasInTableDefinitions;
   private boolean supportsSchemasInIndexDefinitions;
   private boolean supportsSchemasInPrivilegeDefinitions;
   private boolean supportsCatalogsInDataManipulation;
   private boolean supportsCatalogsInProcedureCalls;
   private boolean supportsCatalogsInTableDefinitions;
   private boolean supportsCatalogsInIndexDefinitions;
   private boolean supportsCatalogsInPrivilegeDefinitions;
   /**
    * Positioned update and delete refer to statements that act on the current row of a named
    * cursor.
    */
   private boolean supportsPositionedDelete;
   private boolean supportsPositionedUpdate;
   private boolean supportsSelectForUpdate;
   private boolean supportsStoredProcedures;
   /**
    * Subquery support is split by the context it appears in (comparisons, EXISTS, IN, quantified
    * predicates), plus correlated subqueries as a separate flag.
    */
   private boolean supportsSubqueriesInComparisons;
   private boolean supportsSubqueriesInExists;
   private boolean supportsSubqueriesInIns;
   private boolean supportsSubqueriesInQuantifieds;
   private boolean supportsCorrelatedSubqueries;
   private boolean supportsUnion;
   private boolean supportsUnionAll;
   /**
    * Whether cursors and statements stay open after a commit or a rollback.
    */
   private boolean supportsOpenCursorsAcrossCommit;
   private boolean supportsOpenCursorsAcrossRollback;
   private boolean supportsOpenStatementsAcrossCommit;
   private boolean supportsOpenStatementsAcrossRollback;
   /**
    * Size and count limits; under JDBC a value of 0 means there is no limit or it is not known, so
    * a check such as length > maxColumnNameLength must treat 0 as unlimited: a 40-character column
    * name against a limit of 0 is allowed, against a limit of 30 it is not.
    */
   private int maxBinaryLiteralLength;
   private int maxCharLiteralLength;
   private int maxColumnNameLength;
   private int maxColumnsInGroupBy;
   private int maxColumnsInIndex;
   private int maxColumnsInOrderBy;
   private int maxColumnsInSelect;
   private int maxColumnsInTable;
   /**
    * Count of concurrent connections, with the same 0-means-no-limit rule as the other limits.
    */
   private int maxConnections;
   private int maxCursorNameLength;
   private int maxIndexLength;
   private int maxSchemaNameLength;
   private int maxProcedureNameLength;
   private int maxCatalogNameLength;
   /**
    * Byte limit for one row; doesMaxRowSizeIncludeBlobs tells whether long binary and long
    * character values count towards it.
    */
   private int maxRowSize;
   private boolean doesMaxRowSizeIncludeBlobs;
   private int maxStatementLength;
   private int maxStatements;
   private int maxTableNameLength;
   private int maxTablesInSelect;
   private int maxUserNameLength;
   /**
    * Holds one of the java.sql.Connection TRANSACTION_ constants, for example 2 for
    * TRANSACTION_READ_COMMITTED, not a level name.
    */
   private int defaultTransactionIsolation;
   private boolean supportsTransactions;
   /**
    * Transaction scope flags: whether data definition and data manipulation may share a
    * transaction, whether only data manipulation may, and whether a data definition statement
    * commits the transaction or is ignored inside one.
    */
   private boolean supportsDataDefinitionAndDataManipulationTransactions;
   private boolean supportsDataManipulationTransactionsOnly;
   private boolean dataDefinitionCausesTransactionCommit;
   private boolean dataDefinitionIgnoredInTransactions;
   private boolean supportsBatchUpdates;
   private boolean supportsSavepoints;
   private boolean supportsNamedParameters;
   private boolean supportsMultipleOpenResults;
   private boolean supportsGetGeneratedKeys;
   /**
    * Integer version parts; the product version string above may carry more detail than these two
    * numbers.
    */
   private int databaseMajorVersion;
   private int databaseMinorVersion;
   private boolean supportsStoredFunctionsUsingCallSyntax;

   /**
    * Reads each value from the source in turn and overwrites this snapshot's fields. There is no
    * catch, so the first getter that throws SQLException stops the load: fields assigned before
    * that point hold new values, the rest keep what they had, and the snapshot mixes two reads or
    * a read and defaults. A null source fails with NullPointerException on the first call.
    */
   void loadFrom(DatabaseMetaData source) throws SQLException {

      this.allProceduresCallable = source.allProceduresAreCallable();
      this.allTablesSelectable = source.allTablesAreSelectable();
      this.readOnly = source.isReadOnly();
      this.nullsSortedHigh = source.nullsAreSortedHigh();
      this.nullsSortedLow = source.nullsAreSortedLow();
      this.nullsSortedAtStart = source.nullsAreSortedAtStart();
      this.nullsSortedAtEnd = source.nullsAreSortedAtEnd();
      this.databaseProductName = source.getDatabaseProductName();
      this.databaseProductVersion = source.getDatabaseProductVersion();
      this.usesLocalFiles = source.usesLocalFiles();
      this.usesLocalFilePerTable = source.usesLocalFilePerTable();
      this.supportsMixedCaseIdentifiers = source.supportsMixedCaseIdentifiers();
      this.storesUpperCaseIdentifiers = source.storesUpperCaseIdentifiers();
      this.storesLowerCaseIdentifiers = source.storesLowerCaseIdentifiers();
      this.storesMixedCaseIdentifiers = source.storesMixedCaseIdentifiers();
      this.supportsMixedCaseQuotedIdentifiers = source.supportsMixedCaseQuotedIdentifiers();
      this.storesUpperCaseQuotedIdentifiers = source.storesUpperCaseQuotedIdentifiers();
      this.storesLowerCaseQuotedIdentifiers = source.storesLowerCaseQuotedIdentifiers();
      this.storesMixedCaseQuotedIdentifiers = source.storesMixedCaseQuotedIdentifiers();
      this.identifierQuoteString = source.getIdentifierQuoteString();
      this.sqlKeywords = source.getSQLKeywords();
      this.numericFunctions = source.getNumericFunctions();
      this.stringFunctions = source.getStringFunctions();
      this.systemFunctions = source.getSystemFunctions();
      this.timeDateFunctions = source.getTimeDateFunctions();
      this.searchStringEscape = source.getSearchStringEscape();
      this.extraNameCharacters = source.getExtraNameCharacters();
      this.supportsAlterTableWithAddColumn = source.supportsAlterTableWithAddColumn();
      this.supportsAlterTableWithDropColumn = source.supportsAlterTableWithDropColumn();
      this.supportsColumnAliasing = source.supportsColumnAliasing();
      this.nullPlusNonNullIsNull = source.nullPlusNonNullIsNull();
      this.supportsConvert = source.supportsConvert();
      this.supportsTableCorrelationNames = source.supportsTableCorrelationNames();
      this.supportsDifferentTableCorrelationNames = source.supportsDifferentTableCorrelationNames();
      this.supportsExpressionsInOrderBy = source.supportsExpressionsInOrderBy();
      this.supportsOrderByUnrelated = source.supportsOrderByUnrelated();
      this.supportsGroupBy = source.supportsGroupBy();
      this.supportsGroupByUnrelated = source.supportsGroupByUnrelated();
      this.supportsGroupByBeyondSelect = source.supportsGroupByBeyondSelect();
      this.supportsLikeEscapeClause = source.supportsLikeEscapeClause();
      this.supportsMultipleResultSets = source.supportsMultipleResultSets();
      this.supportsMultipleTransactions = source.supportsMultipleTransactions();
      this.supportsNonNullableColumns = source.supportsNonNullableColumns();
      // The getters spell SQL and ANSI92 in capitals (supportsMinimumSQLGrammar,
      // supportsANSI92EntryLevelSQL) while the fields use Sql and Ansi92; keep that mapping when
      // adding a field.
      this.supportsMinimumSqlGrammar = source.supportsMinimumSQLGrammar();
      this.supportsCoreSqlGrammar = source.supportsCoreSQLGrammar();
      this.supportsExtendedSqlGrammar = source.supportsExtendedSQLGrammar();
      this.supportsAnsi92EntryLevelSql = source.supportsANSI92EntryLevelSQL();
      this.supportsAnsi92IntermediateSql = source.supportsANSI92IntermediateSQL();
      this.supportsAnsi92FullSql = source.supportsANSI92FullSQL();
      this.supportsIntegrityEnhancementFacility = source.supportsIntegrityEnhancementFacility();
      this.supportsOuterJoins = source.supportsOuterJoins();
      this.supportsFullOuterJoins = source.supportsFullOuterJoins();
      this.supportsLimitedOuterJoins = source.supportsLimitedOuterJoins();
      this.schemaTerm = source.getSchemaTerm();
      this.procedureTerm = source.getProcedureTerm();
      this.catalogTerm = source.getCatalogTerm();
      this.catalogAtStart = source.isCatalogAtStart();
      this.catalogSeparator = source.getCatalogSeparator();
      this.supportsSchemasInDataManipulation = source.supportsSchemasInDataManipulation();
      this.supportsSchemasInProcedureCalls = source.supportsSchemasInProcedureCalls();
      this.supportsSchemasInTableDefinitions = source.supportsSchemasInTableDefinitions();
      this.supportsSchemasInIndexDefinitions = source.supportsSchemasInIndexDefinitions();
      this.supportsSchemasInPrivilegeDefinitions = source.supportsSchemasInPrivilegeDefinitions();
      this.supportsCatalogsInDataManipulation = source.supportsCatalogsInDataManipulation();
      this.supportsCatalogsInProcedureCalls = source.supportsCatalogsInProcedureCalls();
      this.supportsCatalogsInTableDefinitions = source.supportsCatalogsInTableDefinitions();
      this.supportsCatalogsInIndexDefinitions = source.supportsCatalogsInIndexDefinitions();
      this.supportsCatalogsInPrivilegeDefinitions = source.supportsCatalogsInPrivilegeDefinitions();
      this.supportsPositionedDelete = source.supportsPositionedDelete();
      this.supportsPositionedUpdate = source.supportsPositionedUpdate();
      this.supportsSelectForUpdate = source.supportsSelectForUpdate();
      this.supportsStoredProcedures = source.supportsStoredProcedures();
      this.supportsSubqueriesInComparisons = source.supportsSubqueriesInComparisons();
      this.supportsSubqueriesInExists = source.supportsSubqueriesInExists();
      this.supportsSubqueriesInIns = source.supportsSubqueriesInIns();
      this.supportsSubqueriesInQuantifieds = source.supportsSubqueriesInQuantifieds();
      this.supportsCorrelatedSubqueries = source.supportsCorrelatedSubqueries();
      this.supportsUnion = source.supportsUnion();
      this.supportsUnionAll = source.supportsUnionAll();
      this.supportsOpenCursorsAcrossCommit = source.supportsOpenCursorsAcrossCommit();
      this.supportsOpenCursorsAcrossRollback = source.supportsOpenCursorsAcrossRollback();
      this.supportsOpenStatementsAcrossCommit = source.supportsOpenStatementsAcrossCommit();
      this.supportsOpenStatementsAcrossRollback = source.supportsOpenStatementsAcrossRollback();
      // Limits are stored exactly as returned, so a 0 for no limit stays 0 and is not replaced
      // with a large number.
      this.maxBinaryLiteralLength = source.getMaxBinaryLiteralLength();
      this.maxCharLiteralLength = source.getMaxCharLiteralLength();
      this.maxColumnNameLength = source.getMaxColumnNameLength();
      this.maxColumnsInGroupBy = source.getMaxColumnsInGroupBy();
      this.maxColumnsInIndex = source.getMaxColumnsInIndex();
      this.maxColumnsInOrderBy = source.getMaxColumnsInOrderBy();
      this.maxColumnsInSelect = source.getMaxColumnsInSelect();
      this.maxColumnsInTable = source.getMaxColumnsInTable();
      this.maxConnections = source.getMaxConnections();
      this.maxCursorNameLength = source.getMaxCursorNameLength();
      this.maxIndexLength = source.getMaxIndexLength();
      this.maxSchemaNameLength = source.getMaxSchemaNameLength();
      this.maxProcedureNameLength = source.getMaxProcedureNameLength();
      this.maxCatalogNameLength = source.getMaxCatalogNameLength();
      this.maxRowSize = source.getMaxRowSize();
      this.doesMaxRowSizeIncludeBlobs = source.doesMaxRowSizeIncludeBlobs();
      this.maxStatementLength = source.getMaxStatementLength();
      this.maxStatements = source.getMaxStatements();
      this.maxTableNameLength = source.getMaxTableNameLength();
      this.maxTablesInSelect = source.getMaxTablesInSelect();
      this.maxUserNameLength = source.getMaxUserNameLength();
      // Stored as the raw int and not checked against the Connection constants.
      this.defaultTransactionIsolation = source.getDefaultTransactionIsolation();
      this.supportsTransactions = source.supportsTransactions();
      this.supportsDataDefinitionAndDataManipulationTransactions = source.supportsDataDefinitionAndDataManipulationTransactions();
      this.supportsDataManipulationTransactionsOnly = source.supportsDataManipulationTransactionsOnly();
      this.dataDefinitionCausesTransactionCommit = source.dataDefinitionCausesTransactionCommit();
      this.dataDefinitionIgnoredInTransactions = source.dataDefinitionIgnoredInTransactions();
      this.supportsBatchUpdates = source.supportsBatchUpdates();
      this.supportsSavepoints = source.supportsSavepoints();
      this.supportsNamedParameters = source.supportsNamedParameters();
      this.supportsMultipleOpenResults = source.supportsMultipleOpenResults();
      this.supportsGetGeneratedKeys = source.supportsGetGeneratedKeys();
      // These calls can throw SQLException like the rest; since they come near the end, a failure
      // here leaves almost every field already updated.
      this.databaseMajorVersion = source.getDatabaseMajorVersion();
      this.databaseMinorVersion = source.getDatabaseMinorVersion();
      this.supportsStoredFunctionsUsingCallSyntax = source.supportsStoredFunctionsUsingCallSyntax();

   }

   /**
    * Writes the captured values straight into the destination's fields, which must therefore be
    * reachable from this package. It reads only this object's fields, so it declares no
    * SQLException and can be called any number of times, each call overwriting the destination's
    * values. A null destination fails on the first assignment.
    */
   void copyTo(final PhoenixMetaData destination) {

      // Assignments follow the same order as loadFrom; a field read in loadFrom but not copied
      // here would leave the destination at its previous value without any error.
      destination.allProceduresCallable = allProceduresCallable;
      destination.allTablesSelectable = allTablesSelectable;
      destination.readOnly = readOnly;
      destination.nullsSortedHigh = nullsSortedHigh;
      destination.nullsSortedLow = nullsSortedLow;
      destination.nullsSortedAtStart = nullsSortedAtStart;
      destination.nullsSortedAtEnd = nullsSortedAtEnd;
      // The destination gets the same String references as this snapshot; Strings are immutable,
      // so neither side can change the other's text.
      destination.databaseProductName = databaseProductName;
      destination.databaseProductVersion = databaseProductVersion;
      destination.usesLocalFiles = usesLocalFiles;
      destination.usesLocalFilePerTable = usesLocalFilePerTable;
      destination.supportsMixedCaseIdentifiers = supportsMixedCaseIdentifiers;
      destination.storesUpperCaseIdentifiers = storesUpperCaseIdentifiers;
      destination.storesLowerCaseIdentifiers = storesLowerCaseIdentifiers;
      destination.storesMixedCaseIdentifiers = storesMixedCaseIdentifiers;
      destination.supportsMixedCaseQuotedIdentifiers = supportsMixedCaseQuotedIdentifiers;
      destination.storesUpperCaseQuotedIdentifiers = storesUpperCaseQuotedIdentifiers;
      destination.storesLowerCaseQuotedIdentifiers = storesLowerCaseQuotedIdentifiers;
      destination.storesMixedCaseQuotedIdentifiers = storesMixedCaseQuotedIdentifiers;
      destination.identifierQuoteString = identifierQuoteString;
      destination.sqlKeywords = sqlKeywords;
      destination.numericFunctions = numericFunctions;
      destination.stringFunctions = stringFunctions;
      destination.systemFunctions = systemFunctions;
      destination.timeDateFunctions = timeDateFunctions;
      destination.searchStringEscape = searchStringEscape;
      destination.extraNameCharacters = extraNameCharacters;
      destination.supportsAlterTableWithAddColumn = supportsAlterTableWithAddColumn;
      destination.supportsAlterTableWithDropColumn = supportsAlterTableWithDropColumn;
      destination.supportsColumnAliasing = supportsColumnAliasing;
      destination.nullPlusNonNullIsNull = nullPlusNonNullIsNull;
      destination.supportsConvert = supportsConvert;
      destination.supportsTableCorrelationNames = supportsTableCorrelationNames;
      destination.supportsDifferentTableCorrelationNames = supportsDifferentTableCorrelationNames;
      destination.supportsExpressionsInOrderBy = supportsExpressionsInOrderBy;
      destination.supportsOrderByUnrelated = supportsOrderByUnrelated;
      destination.supportsGroupBy = supportsGroupBy;
      destination.supportsGroupByUnrelated = supportsGroupByUnrelated;
      destination.supportsGroupByBeyondSelect = supportsGroupByBeyondSelect;
      destination.supportsLikeEscapeClause = supportsLikeEscapeClause;
      destination.supportsMultipleResultSets = supportsMultipleResultSets;
      destination.supportsMultipleTransactions = supportsMultipleTransactions;
      destination.supportsNonNullableColumns = supportsNonNullableColumns;
      destination.supportsMinimumSqlGrammar = supportsMinimumSqlGrammar;
      destination.supportsCoreSqlGrammar = supportsCoreSqlGrammar;
      destination.supportsExtendedSqlGrammar = supportsExtendedSqlGrammar;
      destination.supportsAnsi92EntryLevelSql = supportsAnsi92EntryLevelSql;
      destination.supportsAnsi92IntermediateSql = supportsAnsi92IntermediateSql;
      destination.supportsAnsi92FullSql = supportsAnsi92FullSql;
      destination.supportsIntegrityEnhancementFacility = supportsIntegrityEnhancementFacility;
      destination.supportsOuterJoins = supportsOuterJoins;
      destination.supportsFullOuterJoins = supportsFullOuterJoins;
      destination.supportsLimitedOuterJoins = supportsLimitedOuterJoins;
      destination.schemaTerm = schemaTerm;
      destination.procedureTerm = procedureTerm;
      destination.catalogTerm = catalogTerm;
      destination.catalogAtStart = catalogAtStart;
      destination.catalogSeparator = catalogSeparator;
      destination.supportsSchemasInDataManipulation = supportsSchemasInDataManipulation;
      destination.supportsSchemasInProcedureCalls = supportsSchemasInProcedureCalls;
      destination.supportsSchemasInTableDefinitions = supportsSchemasInTableDefinitions;
      destination.supportsSchemasInIndexDefinitions = supportsSchemasInIndexDefinitions;
      destination.supportsSchemasInPrivilegeDefinitions = supportsSchemasInPrivilegeDefinitions;
      destination.supportsCatalogsInDataManipulation = supportsCatalogsInDataManipulation;
      destination.supportsCatalogsInProcedureCalls = supportsCatalogsInProcedureCalls;
      destination.supportsCatalogsInTableDefinitions = supportsCatalogsInTableDefinitions;
      destination.supportsCatalogsInIndexDefinitions = supportsCatalogsInIndexDefinitions;
      destination.supportsCatalogsInPrivilegeDefinitions = supportsCatalogsInPrivilegeDefinitions;
      destination.supportsPositionedDelete = supportsPositionedDelete;
      destination.supportsPositionedUpdate = supportsPositionedUpdate;
      destination.supportsSelectForUpdate = supportsSelectForUpdate;
      destination.supportsStoredProcedures = supportsStoredProcedures;
      destination.supportsSubqueriesInComparisons = supportsSubqueriesInComparisons;
      destination.supportsSubqueriesInExists = supportsSubqueriesInExists;
      destination.supportsSubqueriesInIns = supportsSubqueriesInIns;
      destination.supportsSubqueriesInQuantifieds = supportsSubqueriesInQuantifieds;
      destination.supportsCorrelatedSubqueries = supportsCorrelatedSubqueries;
      destination.supportsUnion = supportsUnion;
      destination.supportsUnionAll = supportsUnionAll;
      destination.supportsOpenCursorsAcrossCommit = supportsOpenCursorsAcrossCommit;
      destination.supportsOpenCursorsAcrossRollback = supportsOpenCursorsAcrossRollback;
      destination.supportsOpenStatementsAcrossCommit = supportsOpenStatementsAcrossCommit;
      destination.supportsOpenStatementsAcrossRollback = supportsOpenStatementsAcrossRollback;
      // Limits pass through unchanged, so the destination sees the same 0-means-no-limit values.
      destination.maxBinaryLiteralLength = maxBinaryLiteralLength;
      destination.maxCharLiteralLength = maxCharLiteralLength;
      destination.maxColumnNameLength = maxColumnNameLength;
      destination.maxColumnsInGroupBy = maxColumnsInGroupBy;
      destination.maxColumnsInIndex = maxColumnsInIndex;
      destination.maxColumnsInOrderBy = maxColumnsInOrderBy;
      destination.maxColumnsInSelect = maxColumnsInSelect;
      destination.maxColumnsInTable = maxColumnsInTable;
      destination.maxConnections = maxConnections;
      destination.maxCursorNameLength = maxCursorNameLength;
      destination.maxIndexLength = maxIndexLength;
      destination.maxSchemaNameLength = maxSchemaNameLength;
      destination.maxProcedureNameLength = maxProcedureNameLength;
      destination.maxCatalogNameLength = maxCatalogNameLength;
      destination.maxRowSize = maxRowSize;
      destination.doesMaxRowSizeIncludeBlobs = doesMaxRowSizeIncludeBlobs;
      destination.maxStatementLength = maxStatementLength;
      destination.maxStatements = maxStatements;
      destination.maxTableNameLength = maxTableNameLength;
      destination.maxTablesInSelect = maxTablesInSelect;
      destination.maxUserNameLength = maxUserNameLength;
      // Copied as the raw Connection TRANSACTION_ constant.
      destination.defaultTransactionIsolation = defaultTransactionIsolation;
      destination.supportsTransactions = supportsTransactions;
      destination.supportsDataDefinitionAndDataManipulationTransactions = supportsDataDefinitionAndDataManipulationTransactions;
      destination.supportsDataManipulationTransactionsOnly = supportsDataManipulationTransactionsOnly;
      destination.dataDefinitionCausesTransactionCommit = dataDefinitionCausesTransactionCommit;
      destination.dataDefinitionIgnoredInTransactions = dataDefinitionIgnoredInTransactions;
      destination.supportsBatchUpdates = supportsBatchUpdates;
      destination.supportsSavepoints = supportsSavepoints;
      destination.supportsNamedParameters = supportsNamedParameters;
      destination.supportsMultipleOpenResults = supportsMultipleOpenResults;
      destination.supportsGetGeneratedKeys = supportsGetGeneratedKeys;
      destination.databaseMajorVersion = databaseMajorVersion;
      destination.databaseMinorVersion = databaseMinorVersion;
      destination.supportsStoredFunctionsUsingCallSyntax = supportsStoredFunctionsUsingCallSyntax;
   }
}
