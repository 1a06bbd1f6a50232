package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The driver side of DatabaseMetaData: the values a driver reports, set by its constructor, and
 * the catalog queries. A metadata result of kind n runs the SQL that getColumnExpression gives
 * for n, with the values QueryInfo collected, and keeps the rows getColumnRow returns.
 * Applications see it through BaseDatabaseMetaData.
 */
public abstract class AbstractDatabaseMetaData
{
    /** getColumns */
    public static final int KIND_COLUMNS = 1;
    /** getTables */
    public static final int KIND_TABLES = 2;
    /** getProcedures */
    public static final int KIND_PROCEDURES = 5;
    /** getProcedureColumns */
    public static final int KIND_PROCEDURE_COLUMNS = 6;
    /** getBestRowIdentifier */
    public static final int KIND_BEST_ROW_IDENTIFIER = 7;
    /** getCatalogs */
    public static final int KIND_CATALOGS = 8;
    /** getPrimaryKeys */
    public static final int KIND_PRIMARY_KEYS = 9;
    /** getIndexInfo */
    public static final int KIND_INDEX_INFO = 10;
    /** getTablePrivileges */
    public static final int KIND_TABLE_PRIVILEGES = 11;
    /** getCrossReference, getImportedKeys, getExportedKeys */
    public static final int KIND_KEYS = 12;
    /** getColumnPrivileges */
    public static final int KIND_COLUMN_PRIVILEGES = 13;
    /** getUDTs */
    public static final int KIND_UDTS = 14;
    /** getSchemas */
    public static final int KIND_SCHEMAS = 15;
    /** getSuperTables */
    public static final int KIND_SUPER_TABLES = 16;
    /** getVersionColumns */
    public static final int KIND_VERSION_COLUMNS = 18;
    /** getFunctions */
    public static final int KIND_FUNCTIONS = 23;
    /** getFunctionColumns */
    public static final int KIND_FUNCTION_COLUMNS = 24;

    protected ConnectionBase baseConnection;

    protected Boolean allProceduresAreCallable = Boolean.FALSE;
    protected Boolean allTablesAreSelectable = Boolean.FALSE;
    protected Boolean catalogAtStart = Boolean.FALSE;
    protected Boolean dataDefinitionCausesTransactionCommit = Boolean.FALSE;
    protected Boolean dataDefinitionIgnoredInTransactions = Boolean.FALSE;
    protected Boolean forwardOnlyDeletesDetected = Boolean.FALSE;
    protected Boolean forwardOnlyInsertsDetected = Boolean.FALSE;
    protected Boolean forwardOnlyOthersDeletesVisible = Boolean.FALSE;
    protected Boolean forwardOnlyOthersInsertsVisible = Boolean.FALSE;
    protected Boolean forwardOnlyOthersUpdatesVisible = Boolean.FALSE;
    protected Boolean forwardOnlyOwnDeletesVisible = Boolean.FALSE;
    protected Boolean forwardOnlyOwnInsertsVisible = Boolean.FALSE;
    protected Boolean forwardOnlyOwnUpdatesVisible = Boolean.FALSE;
    protected Boolean forwardOnlyReadOnlySupported = Boolean.FALSE;
    protected Boolean forwardOnlyTypeSupported = Boolean.FALSE;
    protected Boolean forwardOnlyUpdatableSupported = Boolean.FALSE;
    protected Boolean forwardOnlyUpdatesDetected = Boolean.FALSE;
    protected Boolean maxRowSizeIncludesBlobs = Boolean.FALSE;
    protected Boolean nullPlusNonNullIsNull = Boolean.FALSE;
    protected Boolean nullsAreSortedAtEnd = Boolean.FALSE;
    protected Boolean nullsAreSortedAtStart = Boolean.FALSE;
    protected Boolean nullsAreSortedHigh = Boolean.FALSE;
    protected Boolean nullsAreSortedLow = Boolean.FALSE;
    protected Boolean readOnly = Boolean.FALSE;
    protected Boolean scrollInsensitiveDeletesDetected = Boolean.FALSE;
    protected Boolean scrollInsensitiveInsertsDetected = Boolean.FALSE;
    protected Boolean scrollInsensitiveOthersDeletesVisible = Boolean.FALSE;
    protected Boolean scrollInsensitiveOthersInsertsVisible = Boolean.FALSE;
    protected Boolean scrollInsensitiveOthersUpdatesVisible = Boolean.FALSE;
    protected Boolean scrollInsensitiveOwnDeletesVisible = Boolean.FALSE;
    protected Boolean scrollInsensitiveOwnInsertsVisible = Boolean.FALSE;
    protected Boolean scrollInsensitiveOwnUpdatesVisible = Boolean.FALSE;
    protected Boolean scrollInsensitiveReadOnlySupported = Boolean.FALSE;
    protected Boolean scrollInsensitiveTypeSupported = Boolean.FALSE;
    protected Boolean scrollInsensitiveUpdatableSupported = Boolean.FALSE;
    protected Boolean scrollInsensitiveUpdatesDetected = Boolean.FALSE;
    protected Boolean scrollSensitiveDeletesDetected = Boolean.FALSE;
    protected Boolean scrollSensitiveInsertsDetected = Boolean.FALSE;
    protected Boolean scrollSensitiveOthersDeletesVisible = Boolean.FALSE;
    protected Boolean scrollSensitiveOthersInsertsVisible = Boolean.FALSE;
    protected Boolean scrollSensitiveOthersUpdatesVisible = Boolean.FALSE;
    protected Boolean scrollSensitiveOwnDeletesVisible = Boolean.FALSE;
    protected Boolean scrollSensitiveOwnInsertsVisible = Boolean.FALSE;
    protected Boolean scrollSensitiveOwnUpdatesVisible = Boolean.FALSE;
    protected Boolean scrollSensitiveReadOnlySupported = Boolean.FALSE;
    protected Boolean scrollSensitiveTypeSupported = Boolean.FALSE;
    protected Boolean scrollSensitiveUpdatableSupported = Boolean.FALSE;
    protected Boolean scrollSensitiveUpdatesDetected = Boolean.FALSE;
    protected Boolean storesLowerCaseIdentifiers = Boolean.FALSE;
    protected Boolean storesLowerCaseQuotedIdentifiers = Boolean.FALSE;
    protected Boolean storesMixedCaseIdentifiers = Boolean.FALSE;
    protected Boolean storesMixedCaseQuotedIdentifiers = Boolean.FALSE;
    protected Boolean storesUpperCaseIdentifiers = Boolean.FALSE;
    protected Boolean storesUpperCaseQuotedIdentifiers = Boolean.FALSE;
    protected Boolean supportsANSI92EntryLevelSQL = Boolean.FALSE;
    protected Boolean supportsANSI92IntermediateSQL = Boolean.FALSE;
    protected Boolean supportsANSI92FullSQL = Boolean.FALSE;
    protected Boolean supportsAlterTableWithAddColumn = Boolean.FALSE;
    protected Boolean supportsAlterTableWithDropColumn = Boolean.FALSE;
    protected Boolean supportsBatchUpdates = Boolean.FALSE;
    protected Boolean supportsCatalogsInDataManipulation = Boolean.FALSE;
    protected Boolean supportsCatalogsInIndexDefinitions = Boolean.FALSE;
    protected Boolean supportsCatalogsInPrivilegeDefinitions = Boolean.FALSE;
    protected Boolean supportsCatalogsInProcedureCalls = Boolean.FALSE;
    protected Boolean supportsCatalogsInTableDefinitions = Boolean.FALSE;
    protected Boolean supportsColumnAliasing = Boolean.FALSE;
    protected Boolean supportsConvert = Boolean.FALSE;
    protected Boolean supportsCoreSQLGrammar = Boolean.FALSE;
    protected Boolean supportsCorrelatedSubqueries = Boolean.FALSE;
    protected Boolean supportsDifferentTableCorrelationNames = Boolean.FALSE;
    protected Boolean supportsExpressionsInOrderBy = Boolean.FALSE;
    protected Boolean supportsExtendedSQLGrammar = Boolean.FALSE;
    protected Boolean supportsFullOuterJoins = Boolean.FALSE;
    protected Boolean supportsGetGeneratedKeys = Boolean.FALSE;
    protected Boolean supportsGroupBy = Boolean.FALSE;
    protected Boolean supportsGroupByBeyondSelect = Boolean.FALSE;
    protected Boolean supportsGroupByUnrelated = Boolean.FALSE;
    protected Boolean supportsIntegrityEnhancementFacility = Boolean.FALSE;
    protected Boolean supportsLikeEscapeClause = Boolean.FALSE;
    protected Boolean supportsLimitedOuterJoins = Boolean.FALSE;
    protected Boolean supportsMinimumSQLGrammar = Boolean.FALSE;
    protected Boolean supportsMixedCaseIdentifiers = Boolean.FALSE;
    protected Boolean supportsMixedCaseQuotedIdentifiers = Boolean.FALSE;
    protected Boolean supportsMultipleOpenResults = Boolean.FALSE;
    protected Boolean supportsMultipleResultSets = Boolean.FALSE;
    protected Boolean supportsMultipleTransactions = Boolean.FALSE;
    protected Boolean supportsNamedParameters = Boolean.FALSE;
    protected Boolean supportsNonNullableColumns = Boolean.FALSE;
    protected Boolean supportsOpenCursorsAcrossCommit = Boolean.FALSE;
    protected Boolean supportsOpenCursorsAcrossRollback = Boolean.FALSE;
    protected Boolean supportsOpenStatementsAcrossCommit = Boolean.FALSE;
    protected Boolean supportsOpenStatementsAcrossRollback = Boolean.FALSE;
    protected Boolean supportsOrderByUnrelated = Boolean.FALSE;
    protected Boolean supportsOuterJoins = Boolean.FALSE;
    protected Boolean supportsPositionedDelete = Boolean.FALSE;
    protected Boolean supportsPositionedUpdate = Boolean.FALSE;
    protected Boolean supportsRefCursors = Boolean.FALSE;
    protected Boolean supportsSavepoints = Boolean.FALSE;
    protected Boolean supportsSchemasInDataManipulation = Boolean.FALSE;
    protected Boolean supportsSchemasInIndexDefinitions = Boolean.FALSE;
    protected Boolean supportsSchemasInPrivilegeDefinitions = Boolean.FALSE;
    protected Boolean supportsSchemasInProcedureCalls = Boolean.FALSE;
    protected Boolean supportsSchemasInTableDefinitions = Boolean.FALSE;
    protected Boolean supportsSelectForUpdate = Boolean.FALSE;
    protected Boolean supportsStoredProcedures = Boolean.FALSE;
    protected Boolean supportsSubqueriesInComparisons = Boolean.FALSE;
    protected Boolean supportsSubqueriesInExists = Boolean.FALSE;
    protected Boolean supportsSubqueriesInIns = Boolean.FALSE;
    protected Boolean supportsSubqueriesInQuantifieds = Boolean.FALSE;
    protected Boolean supportsTableCorrelationNames = Boolean.FALSE;
    protected Boolean supportsTransactions = Boolean.FALSE;
    protected Boolean supportsUnion = Boolean.FALSE;
    protected Boolean supportsUnionAll = Boolean.FALSE;
    protected Boolean usesLocalFilePerTable = Boolean.FALSE;
    protected Boolean usesLocalFiles = Boolean.FALSE;

    protected int databaseMajorVersion;
    protected int databaseMinorVersion;
    protected int defaultTransactionIsolation;
    protected int driverMajorVersion;
    protected int driverMinorVersion;
    protected int jdbcMajorVersion;
    protected int jdbcMinorVersion;
    protected int maxBinaryLiteralLength;
    protected int maxCatalogNameLength;
    protected int maxCharLiteralLength;
    protected int maxColumnNameLength;
    protected int maxColumnsInGroupBy;
    protected int maxColumnsInIndex;
    protected int maxColumnsInOrderBy;
    protected int maxColumnsInSelect;
    protected int maxColumnsInTable;
    protected int maxConnections;
    protected int maxCursorNameLength;
    protected int maxIndexLength;
    protected int maxProcedureNameLength;
    protected int maxRowSize;
    protected int maxSchemaNameLength;
    protected int maxStatementLength;
    protected int maxStatements;
    protected int maxTableNameLength;
    protected int maxTablesInSelect;
    protected int maxUserNameLength;

    protected String catalogSeparator;
    protected String catalogTerm;
    protected String databaseProductName;
    protected String databaseProductVersion;
    protected String extraNameCharacters;
    protected String identifierQuoteString;
    protected String numericFunctions;
    protected String procedureTerm;
    protected String schemaTerm;
    protected String searchStringEscape;
    protected String sqlKeywords;
    protected String stringFunctions;
    protected String systemFunctions;
    protected String timeDateFunctions;

    protected abstract StringList getTableTypes() throws SQLException;

    protected abstract TypeInfoList getTypeInfo(QueryInfo queryInfo) throws SQLException;

    /** The result row a catalog row gives; the base form keeps the catalog row as it is. */
    protected ResultSetColumn getColumnRow(int type, TupleRow queryRow, QueryInfo queryInfo, ColumnOptions options)
            throws SQLException
    {
        return new ResultSetColumn(queryRow.getValues());
    }

    /** The catalog SQL of the given kind; '?' markers take the values added to queryInfo. */
    protected abstract String getColumnExpression(int type, TupleRow tupleRow, QueryInfo queryInfo) throws SQLException;

    public boolean supportsConvert(int fromType, int toType) throws SQLException
    {
        return Boolean.TRUE.equals(supportsConvert);
    }

    protected abstract String getUserName() throws SQLException;

    protected abstract String getEscapedName(String name) throws SQLException;

    protected abstract boolean supportsLimitedRows(int cacheRows);

    protected abstract short[] getAllowedScales(int numeric) throws SQLException;

    protected abstract short getDecimalDigitsLimit(int forType) throws SQLException;

    protected abstract boolean isCatalogSupported();

    /**
     * Runs the catalog query of the given kind with the call's arguments and returns the rows
     * getColumnRow keeps, under the given column names and types.
     */
    protected ResultSet query(int kind, TupleRow arguments, String[] names, int[] types) throws SQLException
    {
        QueryInfo queryInfo = new QueryInfo();
        ColumnOptions options = new ColumnOptions(names, types);
        List<Object[]> rows = new ArrayList<>();
        String sql = getColumnExpression(kind, arguments, queryInfo);
        if (sql != null) {
            try (PreparedStatement statement = baseConnection.getJdbcConnection().prepareStatement(sql)) {
                List<Object> parameters = queryInfo.getParameters();
                for (int i = 0; i < parameters.size(); i++) statement.setObject(i + 1, parameters.get(i));
                try (ResultSet rs = statement.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Object[] values = new Object[md.getColumnCount()];
                        for (int c = 0; c < values.length; c++) values[c] = rs.getObject(c + 1);
                        ResultSetColumn row = getColumnRow(kind, new TupleRow(values), queryInfo, options);
                        if (!(row instanceof EmptyResultSet)) rows.add(fit(row.getValues(), types));
                    }
                }
            }
        }
        return ResultSetBuilder.build(names, types, null, rows);
    }

    /** Cuts a catalog row to the result's columns and gives integer columns Integer values. */
    private static Object[] fit(Object[] values, int[] types)
    {
        Object[] row = new Object[types.length];
        for (int c = 0; c < row.length && c < values.length; c++) {
            Object v = values[c];
            if (v instanceof Number && (types[c] == Types.INTEGER || types[c] == Types.SMALLINT)) v = ((Number) v).intValue();
            row[c] = v;
        }
        return row;
    }

    /** The rows of getTypeInfo. */
    ResultSet typeInfo() throws SQLException
    {
        List<Object[]> rows = new ArrayList<>();
        for (TypeInfoEntry entry : getTypeInfo(new QueryInfo())) rows.add(entry.toRow());
        return ResultSetBuilder.build(new String[] { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX",
                "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE",
                "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
                "NUM_PREC_RADIX" }, new int[] { Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.SMALLINT, Types.BOOLEAN, Types.SMALLINT, Types.BOOLEAN, Types.BOOLEAN, Types.BOOLEAN,
                Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.INTEGER, Types.INTEGER, Types.INTEGER }, null, rows);
    }

    /** The rows of getTableTypes. */
    ResultSet tableTypes() throws SQLException
    {
        List<Object[]> rows = new ArrayList<>();
        for (String type : getTableTypes()) rows.add(new Object[] { type });
        return ResultSetBuilder.build(new String[] { "TABLE_TYPE" }, new int[] { Types.VARCHAR }, null, rows);
    }
}
