/*
 * Describes a PostgreSQL-family server to JDBC callers. The constructor copies product and version
 * details from the connection and fills the inherited capability fields, choosing values from the
 * connection's engine flags (custom engine, Redshift, Greenplum, Postgres, limited-type engine)
 * and its version numbers. getTypeInfo builds the data type catalogue the same way: it appends
 * entries in a fixed order and drops or resizes types by engine and server version, using small
 * make*Type helpers for the common shapes. For catalogue queries, getColumnExpression picks a SQL
 * builder in RedshiftSqlFunctions by metadata kind, and getColumnRow drops rows that name a
 * database other than the current one before handing the rest to the base class. Every decision
 * reads the one connection passed to the constructor, and modernServer is computed once there for
 * the columns query.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.postcore;

import com.zalmeto.aperturedatastudio.jdbc.redshift.base.AbstractDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.ColumnOptions;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.EmptyResultSet;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.QueryInfo;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.ResultSetColumn;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.StringList;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.TupleRow;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.TypeInfoEntry;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.TypeInfoList;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Database metadata for PostgreSQL-family servers.
 */
public class RedshiftDatabaseMetaData extends AbstractDatabaseMetaData {

  /**
   * Identifies the version of the file containing this class.
   */
  private static String footprint = "$Revision$";

  /**
   * A reference to the database connection.
   */
  protected BaseConnection connection;

  /**
   * Set for newer server versions; passed on when building the kind 1 query.
   */
  boolean modernServer;

  /**
   * Creates the metadata for the given connection.
   * 
   * @param newConnection The connection to describe.
   */
  public RedshiftDatabaseMetaData(BaseConnection newConnection) throws SQLException {
    // The same connection object is stored twice, once in this class's typed field and once in the
    // inherited field, so code here and in the base class both work against it.
    connection = newConnection;
    baseConnection = newConnection;

    // Product name, version and major/minor numbers are read once here, so the metadata shows the
    // connection's values at construction time. The productName must be non-null, because equals
    // is later called on it directly.
    databaseProductName = connection.productName;
    databaseProductVersion = connection.productVersion;
    databaseMajorVersion = connection.majorVersion;
    databaseMinorVersion = connection.minorVersion;

    supportsFullOuterJoins = Boolean.TRUE;
    schemaTerm = "schema";
    procedureTerm = "procedure";

    // The catalog term, the catalog-in-statement flags and the catalog name length further down
    // all follow this same supportsCatalogs() test. When catalogs are off, the term is empty and
    // the length limit is 0.
    if (connection.supportsCatalogs()) {
      catalogTerm = "database";
    } else {
      catalogTerm = "";
    }

    // Nulls are reported as sorting high, so they come last in ascending order and first in
    // descending order. The at-start and at-end flags are false because placement depends on the
    // sort direction.
    readOnly = Boolean.FALSE;
    nullsAreSortedHigh = Boolean.TRUE;
    nullsAreSortedLow = Boolean.FALSE;
    nullsAreSortedAtStart = Boolean.FALSE;
    nullsAreSortedAtEnd = Boolean.FALSE;
    nullPlusNonNullIsNull = Boolean.TRUE;
    // Unquoted identifiers are reported as folded to lower case, and quoted ones as kept exactly
    // as written, so none of the quoted-store flags is set.
    storesUpperCaseIdentifiers = Boolean.FALSE;
    storesLowerCaseIdentifiers = Boolean.TRUE;
    storesMixedCaseIdentifiers = Boolean.FALSE;
    storesUpperCaseQuotedIdentifiers = Boolean.FALSE;
    storesLowerCaseQuotedIdentifiers = Boolean.FALSE;
    storesMixedCaseQuotedIdentifiers = Boolean.FALSE;

    // Each list is one comma-separated string with no spaces. The branches below append to it with
    // a leading comma, which keeps that format. For a custom engine, for example, numericFunctions
    // ends in "...,TRUNCATE,CEIL,DIV,...,SUM".
    sqlKeywords = "ANALYSE,ANALYZE,ARRAY,ASYMMETRIC,BINARY,CURRENT_ROLE,DO,FREEZE,ILIKE,ISNULL,LIMIT,LOCALTIME,LOCALTIMESTAMP,NEW,NOTNULL,OFF,OFFSET,OLD,PLACING,SIMILAR,SYMMETRIC,VERBOSE";
    numericFunctions = "ABS,ACOS,ASIN,ATAN,ATAN2,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
    stringFunctions = "ASCII,CHAR,CONCAT,LCASE,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SUBSTRING,UCASE";
    timeDateFunctions = "CURRENT_DATE,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,EXTRACT,MONTH,MONTHNAME,NOW,QUARTER,WEEK,YEAR,DAYNAME,TIMESTAMPDIFF";
    systemFunctions = "IFNULL";

    // A custom engine adds its own function names, so MAX and MIN show up in the numeric, string
    // and time/date lists at once. Every other engine gets the standard JDBC escape names instead.
    if (connection.isCustomEngine) {
      numericFunctions += ",CEIL,DIV,LN,MAX,MIN,MULT,SUBTRACT,SUM";
      stringFunctions += ",CHAR_LENGTH,INSTR,LEN,LOWER,MAX,MIN,POSITION,REGEXP,REMOVEACCENTS,REPLACEMAP,SPLIT,TEXTCONSTANT,TRIM,UPPER";
      systemFunctions += ",GETSESSION,NULLIF,ROWNUM";
      timeDateFunctions += ",ADDDAY,ADDHOUR,ADDMINUTE,ADDMONTH,ADDSECOND,ADDWEEK,ADDYEAR,FIRSTDAYOFMONTH,FIRSTDAYOFWEEK,FORMATDATE,GETDAY,GETDAYOFWEEK,GETDAYOFYEAR,GETDAYSBETWEEN,GETHOUR,GETMILLISECOND,GETMINUTE,GETMONTH,GETMONTHSBETWEEN,GETQUARTER,GETSECOND,GETTIMEINMILLIS,GETWEEK,GETYEAR,LASTDAYOFMONTH,LASTDAYOFWEEK,MAX,MIN,NEXTWEEKDAY,PREVIOUSWEEKDAY,SUBTRACT,TO_DATE,TRUNC";
    } else {
      numericFunctions += ",CEILING";
      stringFunctions += ",INSERT,LEFT,LENGTH,LOCATE_2,SPACE,CHAR_LENGTH,OCTET_LENGTH,POSITION";
      // Does the server support the bit_length function?
      if (!connection.isPostgres
          || (connection.majorVersion >= 7 && (connection.majorVersion != 7 || connection.minorVersion > 1))) {
        stringFunctions += ",BIT_LENGTH";
      }
      systemFunctions += ",DATABASE,USER";
      timeDateFunctions += ",CURDATE,CURTIME,CURRENT_TIME,CURRENT_TIMESTAMP,HOUR,MINUTE,SECOND,TIMESTAMPADD";
    }

    // ALTER TABLE ADD and DROP COLUMN are reported as supported on every engine except the custom
    // engine.
    if (connection.isCustomEngine) {
      supportsAlterTableWithAddColumn = Boolean.FALSE;
      supportsAlterTableWithDropColumn = Boolean.FALSE;
    } else {
      supportsAlterTableWithAddColumn = Boolean.TRUE;
      supportsAlterTableWithDropColumn = Boolean.TRUE;
    }

    supportsColumnAliasing = Boolean.TRUE;
    supportsTableCorrelationNames = Boolean.TRUE;
    supportsDifferentTableCorrelationNames = Boolean.FALSE;
    supportsExpressionsInOrderBy = Boolean.TRUE;

    // ORDER BY on columns that are not in the select list is reported as unsupported only when the
    // engine is neither the custom engine nor Redshift.
    if (!connection.isCustomEngine && !connection.isRedshift) {
      supportsOrderByUnrelated = Boolean.FALSE;
    } else {
      supportsOrderByUnrelated = Boolean.TRUE;
    }

    supportsGroupBy = Boolean.TRUE;
    supportsGroupByUnrelated = Boolean.FALSE;
    supportsGroupByBeyondSelect = Boolean.TRUE;
    supportsLikeEscapeClause = Boolean.TRUE;
    supportsNonNullableColumns = Boolean.TRUE;
    supportsMinimumSQLGrammar = Boolean.TRUE;
    supportsCoreSQLGrammar = Boolean.TRUE;
    supportsExtendedSQLGrammar = Boolean.FALSE;
    supportsANSI92EntryLevelSQL = Boolean.TRUE;
    supportsANSI92IntermediateSQL = Boolean.FALSE;
    supportsANSI92FullSQL = Boolean.FALSE;
    supportsOuterJoins = Boolean.TRUE;
    supportsLimitedOuterJoins = Boolean.TRUE;

    // The custom engine reports no schema qualifiers in DML, table definitions or privilege
    // statements. All other engines allow all three.
    if (connection.isCustomEngine) {
      supportsSchemasInDataManipulation = Boolean.FALSE;
      supportsSchemasInTableDefinitions = Boolean.FALSE;
      supportsSchemasInPrivilegeDefinitions = Boolean.FALSE;
    } else {
      supportsSchemasInDataManipulation = Boolean.TRUE;
      supportsSchemasInTableDefinitions = Boolean.TRUE;
      supportsSchemasInPrivilegeDefinitions = Boolean.TRUE;
    }

    // This test matches the exact product name "Redshift", unlike the isRedshift flag used
    // elsewhere. A connection with isRedshift set but a different product name string therefore
    // still reports schema-qualified procedure calls and index definitions.
    if (databaseProductName.equals("Redshift") || connection.isCustomEngine) {
      supportsSchemasInProcedureCalls = Boolean.FALSE;
      supportsSchemasInIndexDefinitions = Boolean.FALSE;
    } else {
      supportsSchemasInProcedureCalls = Boolean.TRUE;
      supportsSchemasInIndexDefinitions = Boolean.TRUE;
    }

    // The catalog is reported as coming first in a qualified name, joined by the "." separator set
    // below.
    catalogAtStart = Boolean.TRUE;

    if (connection.supportsCatalogs()) {
      supportsCatalogsInDataManipulation = Boolean.TRUE;
      supportsCatalogsInProcedureCalls = Boolean.TRUE;
      supportsCatalogsInTableDefinitions = Boolean.TRUE;
      // With catalogs on, index definitions are still reported as not taking a catalog qualifier,
      // unlike the other four contexts.
      supportsCatalogsInIndexDefinitions = Boolean.FALSE;
      supportsCatalogsInPrivilegeDefinitions = Boolean.TRUE;
    } else {
      supportsCatalogsInDataManipulation = Boolean.FALSE;
      supportsCatalogsInProcedureCalls = Boolean.FALSE;
      supportsCatalogsInTableDefinitions = Boolean.FALSE;
      supportsCatalogsInIndexDefinitions = Boolean.FALSE;
      supportsCatalogsInPrivilegeDefinitions = Boolean.FALSE;
    }

    supportsPositionedDelete = Boolean.FALSE;
    supportsPositionedUpdate = Boolean.FALSE;
    supportsSelectForUpdate = Boolean.FALSE;

    // supportsRefCursors is written only for HAWQ and Redshift. For every other product this
    // constructor leaves the field as it was.
    if (databaseProductName.equals("HAWQ") || databaseProductName.equals("Redshift")) {
      supportsRefCursors = Boolean.FALSE;
    }

    // Stored procedures are reported as unsupported only when the product name is exactly "HAWQ".
    if (databaseProductName.equals("HAWQ")) {
      supportsStoredProcedures = Boolean.FALSE;
    } else {
      supportsStoredProcedures = Boolean.TRUE;
    }

    supportsSubqueriesInComparisons = Boolean.TRUE;
    supportsSubqueriesInExists = Boolean.TRUE;
    supportsSubqueriesInIns = Boolean.TRUE;
    supportsSubqueriesInQuantifieds = Boolean.TRUE;
    supportsCorrelatedSubqueries = Boolean.TRUE;
    supportsUnion = Boolean.TRUE;
    supportsUnionAll = Boolean.TRUE;
    // Cursors are reported as closing on commit and rollback, while statements stay open across
    // both.
    supportsOpenCursorsAcrossCommit = Boolean.FALSE;
    supportsOpenCursorsAcrossRollback = Boolean.FALSE;
    supportsOpenStatementsAcrossCommit = Boolean.TRUE;
    supportsOpenStatementsAcrossRollback = Boolean.TRUE;
    scrollInsensitiveReadOnlySupported = Boolean.TRUE;
    scrollSensitiveReadOnlySupported = Boolean.FALSE;

    // Limits; 0 means no known limit
    maxConnections = 0;
    maxStatements = 0;
    maxColumnsInGroupBy = 0;
    maxColumnsInOrderBy = 0;
    maxColumnsInSelect = 0;
    maxColumnsInTable = 0;
    maxTablesInSelect = 0;
    maxColumnsInIndex = 0;
    maxRowSize = 0;
    maxBinaryLiteralLength = 0;
    maxCharLiteralLength = 0;

    // Name lengths are capped at 63 characters for procedures, cursors, columns, schemas, tables
    // and users.
    maxProcedureNameLength = 63;
    maxCursorNameLength = 63;
    maxColumnNameLength = 63;
    maxSchemaNameLength = 63;
    // The catalog name limit is 63 only when catalogs are supported. Otherwise it is 0, which by
    // the convention above means no known limit.
    if (connection.supportsCatalogs()) {
      maxCatalogNameLength = 63;
    } else {
      maxCatalogNameLength = 0;
    }
    maxTableNameLength = 63;
    maxUserNameLength = 63;
    maxStatementLength = 0;

    maxIndexLength = 0;

    // Identifiers are quoted with a double quote. For example, a mixed-case name must be written
    // as "MyTable" to keep its case, since unquoted names fold to lower case.
    identifierQuoteString = "\"";
    catalogSeparator = ".";

    extraNameCharacters = "";

    // Callers put a backslash before % or _ in metadata search patterns to match those characters
    // literally. For example, the pattern my\_tab matches only the name my_tab, not myXtab.
    searchStringEscape = "\\";

    supportsTransactions = Boolean.TRUE;

    supportsMultipleTransactions = Boolean.TRUE;
    // No result set type is reported as updatable, and no own or other changes are reported as
    // visible or detected, for forward-only, scroll-insensitive and scroll-sensitive cursors
    // alike.
    forwardOnlyUpdatableSupported = Boolean.FALSE;
    forwardOnlyOwnUpdatesVisible = Boolean.FALSE;
    forwardOnlyOwnDeletesVisible = Boolean.FALSE;
    forwardOnlyOwnInsertsVisible = Boolean.FALSE;
    forwardOnlyOthersUpdatesVisible = Boolean.FALSE;
    forwardOnlyOthersDeletesVisible = Boolean.FALSE;
    forwardOnlyOthersInsertsVisible = Boolean.FALSE;
    forwardOnlyUpdatesDetected = Boolean.FALSE;
    forwardOnlyDeletesDetected = Boolean.FALSE;
    forwardOnlyInsertsDetected = Boolean.FALSE;
    scrollInsensitiveUpdatableSupported = Boolean.FALSE;
    scrollInsensitiveOwnUpdatesVisible = Boolean.FALSE;
    scrollInsensitiveOwnDeletesVisible = Boolean.FALSE;
    scrollInsensitiveOwnInsertsVisible = Boolean.FALSE;
    scrollInsensitiveOthersUpdatesVisible = Boolean.FALSE;
    scrollInsensitiveOthersDeletesVisible = Boolean.FALSE;
    scrollInsensitiveOthersInsertsVisible = Boolean.FALSE;
    scrollInsensitiveUpdatesDetected = Boolean.FALSE;
    scrollInsensitiveDeletesDetected = Boolean.FALSE;
    scrollInsensitiveInsertsDetected = Boolean.FALSE;
    scrollSensitiveUpdatableSupported = Boolean.FALSE;
    scrollSensitiveOwnUpdatesVisible = Boolean.FALSE;
    scrollSensitiveOwnDeletesVisible = Boolean.FALSE;
    scrollSensitiveOwnInsertsVisible = Boolean.FALSE;
    scrollSensitiveOthersUpdatesVisible = Boolean.FALSE;
    scrollSensitiveOthersDeletesVisible = Boolean.FALSE;
    scrollSensitiveOthersInsertsVisible = Boolean.FALSE;
    scrollSensitiveUpdatesDetected = Boolean.FALSE;
    scrollSensitiveDeletesDetected = Boolean.FALSE;
    scrollSensitiveInsertsDetected = Boolean.FALSE;
    usesLocalFiles = Boolean.FALSE;
    usesLocalFilePerTable = Boolean.FALSE;
    supportsIntegrityEnhancementFacility = Boolean.FALSE;

    maxRowSizeIncludesBlobs = Boolean.TRUE;

    // These three are assigned primitive true, unlike the Boolean.TRUE wrappers used for the other
    // flags.
    supportsConvert = true;
    dataDefinitionCausesTransactionCommit = true;
    dataDefinitionIgnoredInTransactions = true;

    // Forward-only result sets are reported as unsupported on Greenplum and the custom engine.
    // Scroll-insensitive ones are refused only on the custom engine.
    if (connection.isGreenplum || connection.isCustomEngine) {
      forwardOnlyTypeSupported = Boolean.FALSE;
    } else {
      forwardOnlyTypeSupported = Boolean.TRUE;
    }

    if (connection.isCustomEngine) {
      scrollInsensitiveTypeSupported = Boolean.FALSE;
    } else {
      scrollInsensitiveTypeSupported = Boolean.TRUE;
    }

    // The value 2 is java.sql.Connection.TRANSACTION_READ_COMMITTED.
    defaultTransactionIsolation = 2;

    allProceduresAreCallable = Boolean.FALSE;
    allTablesAreSelectable = Boolean.TRUE;
    supportsMixedCaseIdentifiers = Boolean.FALSE;
    supportsMixedCaseQuotedIdentifiers = Boolean.TRUE;
    supportsMultipleResultSets = Boolean.TRUE;
    scrollSensitiveTypeSupported = Boolean.TRUE;
    forwardOnlyReadOnlySupported = Boolean.FALSE;
    supportsSavepoints = Boolean.TRUE;
    supportsBatchUpdates = Boolean.TRUE;
    supportsNamedParameters = Boolean.FALSE;
    supportsMultipleOpenResults = Boolean.TRUE;
    supportsGetGeneratedKeys = Boolean.FALSE;

    // Generated-key retrieval is reported only for connections flagged as Postgres. This
    // assignment decides the final value.
    if (connection.isPostgres) {
      supportsGetGeneratedKeys = Boolean.TRUE;
    } else {
      supportsGetGeneratedKeys = Boolean.FALSE;
    }

    // Driver and JDBC version numbers are all reported as 0.
    driverMajorVersion = 0;
    driverMinorVersion = 0;
    jdbcMajorVersion = 0;
    jdbcMinorVersion = 0;

    // Set for Postgres from 8.4 upward and for Greenplum from major version 6. Traced: Postgres
    // 8.3 is false (minor 3 < 4), Postgres 8.4 is true, Postgres 9.0 is true, Greenplum 5.x is
    // false, and Greenplum 6.0 is true. The flag is passed only to the columns SQL builder.
    modernServer =
        (connection.isPostgres && (databaseMajorVersion >= 9 || (databaseMajorVersion == 8 && databaseMinorVersion >= 4)))
            || (connection.isGreenplum && databaseMajorVersion >= 6);
  }

  /**
   * Returns the table types this server knows.
   * 
   * @return The list of table type names.
   */
  @Override
  protected StringList getTableTypes() throws SQLException {
    // The list is fixed and built without a server query. A new list is made on each call, so
    // callers never share one instance.
    StringList result = new StringList();

    result.append("SYSTEM TABLE");
    result.append("TABLE");
    result.append("VIEW");

    return result;
  }

  /**
   * Returns a list of data types that can be used in create statements.
   * 
   * @param queryInfo Available properties.
   * @return A list of data types.
   * @throws SQLException Something went wrong.
   */
  @Override
  protected TypeInfoList getTypeInfo(QueryInfo queryInfo) throws SQLException {
    // Nullability and searchability codes used below.
    Short no = (short) 0;
    // These are the raw codes placed in the nullable and searchable slots of the entries below.
    // yes = 1 and no = 0 for nullability; none = 0, char_search = 2 and searchable = 3 for
    // searchability.
    Short yes = (short) 1;

    Short none = (short) 0;
    Short char_search = (short) 2;
    Short searchable = (short) 3;

    // Entries are appended in the order written below, so changing the order of the blocks changes
    // the order callers see. A fresh TypeInfoEntry is created before each block is filled in, so
    // no object already passed to addEntry is modified afterwards.
    TypeInfoList results = new TypeInfoList();

    // <XML>
    if (connection.isPostgres && (connection.serverVersionNumber >= 8030000L)) {
      // XML is listed only for Postgres when serverVersionNumber reaches this threshold. It gets
      // precision 10485760, searchability none and a null unsigned attribute.
      results.addEntry(makeXmlType(yes, none, 10485760, null));
    }

    // <BIT>
    if (!connection.isRedshift) {
      // Redshift gets no BIT entry. Other engines get this single-bit BIT mapped to Types.BIT with
      // precision 1, and a second BIT entry with a length parameter mapped to Types.BINARY further
      // down.
      TypeInfoEntry typeInfoEntry1 = new TypeInfoEntry();
      typeInfoEntry1.typeName = "BIT";
      typeInfoEntry1.autoIncrement = null;
      typeInfoEntry1.caseSensitive = Boolean.FALSE;
      typeInfoEntry1.createParams = null;
      typeInfoEntry1.dataType = (short) Types.BIT;
      typeInfoEntry1.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry1.literalPrefix = "\'";
      typeInfoEntry1.literalSuffix = "\'";
      typeInfoEntry1.localTypeName = typeInfoEntry1.typeName;
      typeInfoEntry1.maximumScale = null;
      typeInfoEntry1.minimumScale = null;
      typeInfoEntry1.nullable = yes;
      typeInfoEntry1.numPrecRadix = null;
      typeInfoEntry1.precision = 1;
      typeInfoEntry1.searchable = char_search;
      typeInfoEntry1.unsignedAttribute = null;
      results.addEntry(typeInfoEntry1);
    }

    // <BOOLEAN>

    results.addEntry(makeBooleanType(null, yes, char_search, "'", "'", null));

    // BIGINT is listed for every engine, with precision 19 in radix 10 and a fixed scale of 0.
    TypeInfoEntry typeInfoEntry2 = new TypeInfoEntry();

    typeInfoEntry2.typeName = "BIGINT";
    typeInfoEntry2.autoIncrement = Boolean.FALSE;
    typeInfoEntry2.caseSensitive = Boolean.FALSE;
    typeInfoEntry2.createParams = null;
    typeInfoEntry2.dataType = (short) Types.BIGINT;
    typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
    typeInfoEntry2.literalPrefix = null;
    typeInfoEntry2.literalSuffix = null;
    typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
    typeInfoEntry2.maximumScale = (short) 0;
    typeInfoEntry2.minimumScale = (short) 0;
    typeInfoEntry2.nullable = yes;
    typeInfoEntry2.numPrecRadix = 10;
    typeInfoEntry2.precision = 19;
    typeInfoEntry2.searchable = searchable;
    typeInfoEntry2.unsignedAttribute = Boolean.FALSE;
    results.addEntry(typeInfoEntry2);

    // The serial, binary and bit-string types in this block are listed only for engines other than
    // Redshift.
    if (!connection.isRedshift) {
      TypeInfoEntry typeInfoEntry3;

      // <BIGSERIAL>
      typeInfoEntry3 = new TypeInfoEntry();
      typeInfoEntry3.typeName = "BIGSERIAL";
      // BIGSERIAL shares BIGINT's JDBC type and precision but is marked auto-increment and
      // non-nullable.
      typeInfoEntry3.autoIncrement = Boolean.TRUE;
      typeInfoEntry3.caseSensitive = Boolean.FALSE;
      typeInfoEntry3.createParams = null;
      typeInfoEntry3.dataType = (short) Types.BIGINT;
      typeInfoEntry3.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry3.literalPrefix = null;
      typeInfoEntry3.literalSuffix = null;
      typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
      typeInfoEntry3.maximumScale = null;
      typeInfoEntry3.minimumScale = null;
      typeInfoEntry3.nullable = no;
      typeInfoEntry3.numPrecRadix = 10;
      typeInfoEntry3.precision = 19;
      typeInfoEntry3.searchable = searchable;
      typeInfoEntry3.unsignedAttribute = null;
      results.addEntry(typeInfoEntry3);

      // <BYTEA>
      typeInfoEntry3 = new TypeInfoEntry();
      typeInfoEntry3.typeName = "BYTEA";
      typeInfoEntry3.autoIncrement = null;
      typeInfoEntry3.caseSensitive = Boolean.FALSE;
      typeInfoEntry3.createParams = null;
      typeInfoEntry3.dataType = (short) Types.LONGVARBINARY;
      typeInfoEntry3.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry3.literalPrefix = "'";
      typeInfoEntry3.literalSuffix = "'";
      typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
      typeInfoEntry3.maximumScale = null;
      typeInfoEntry3.minimumScale = null;
      typeInfoEntry3.nullable = yes;
      typeInfoEntry3.numPrecRadix = null;
      // Integer.MAX_VALUE is used as BYTEA's precision, so no finite length is reported.
      typeInfoEntry3.precision = Integer.MAX_VALUE;
      typeInfoEntry3.searchable = searchable;
      typeInfoEntry3.unsignedAttribute = null;
      results.addEntry(typeInfoEntry3);

      // <BIT VARYING>
      typeInfoEntry3 = new TypeInfoEntry();
      typeInfoEntry3.typeName = "BIT VARYING";
      typeInfoEntry3.autoIncrement = null;
      typeInfoEntry3.caseSensitive = Boolean.FALSE;
      typeInfoEntry3.createParams = "max length";
      typeInfoEntry3.dataType = (short) Types.VARBINARY;
      typeInfoEntry3.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry3.literalPrefix = "'";
      typeInfoEntry3.literalSuffix = "'";
      typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
      typeInfoEntry3.maximumScale = null;
      typeInfoEntry3.minimumScale = null;
      typeInfoEntry3.nullable = yes;
      typeInfoEntry3.numPrecRadix = null;
      typeInfoEntry3.precision = 83886080;
      typeInfoEntry3.searchable = char_search;
      typeInfoEntry3.unsignedAttribute = null;
      results.addEntry(typeInfoEntry3);

      // <BIT>
      typeInfoEntry3 = new TypeInfoEntry();
      // This second BIT entry, distinct from the one above, takes a "length" create parameter and
      // reports Types.BINARY with the same precision as BIT VARYING.
      typeInfoEntry3.typeName = "BIT";
      typeInfoEntry3.autoIncrement = null;
      typeInfoEntry3.caseSensitive = Boolean.FALSE;
      typeInfoEntry3.createParams = "length";
      typeInfoEntry3.dataType = (short) Types.BINARY;
      typeInfoEntry3.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry3.literalPrefix = "'";
      typeInfoEntry3.literalSuffix = "'";
      typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
      typeInfoEntry3.maximumScale = null;
      typeInfoEntry3.minimumScale = null;
      typeInfoEntry3.nullable = yes;
      typeInfoEntry3.numPrecRadix = null;
      typeInfoEntry3.precision = 83886080;
      typeInfoEntry3.searchable = char_search;
      typeInfoEntry3.unsignedAttribute = null;
      results.addEntry(typeInfoEntry3);
    }

    // <TEXT>
    results.addEntry(makeTextType(yes, searchable, (short) Types.LONGVARCHAR, null,
        connection.isRedshift ? 256 : 1073741823));

    // <CHARACTER>
    typeInfoEntry2 = new TypeInfoEntry();
    typeInfoEntry2.typeName = "CHARACTER";
    typeInfoEntry2.autoIncrement = null;
    typeInfoEntry2.caseSensitive = Boolean.TRUE;
    typeInfoEntry2.createParams = "length";
    typeInfoEntry2.dataType = (short) Types.CHAR;
    typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
    typeInfoEntry2.literalPrefix = "\'";
    typeInfoEntry2.literalSuffix = "\'";
    typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
    typeInfoEntry2.maximumScale = null;
    typeInfoEntry2.minimumScale = null;
    typeInfoEntry2.nullable = yes;
    typeInfoEntry2.numPrecRadix = null;
    typeInfoEntry2.searchable = searchable;
    typeInfoEntry2.unsignedAttribute = null;

    // The Redshift test runs before the limited-type test here. A connection flagged as both
    // therefore gets 4096 for CHARACTER, while CHARACTER VARYING below checks the limited flag
    // first and gives such a connection 64000.
    if (connection.isRedshift) {
      typeInfoEntry2.precision = 4096;
    } else if (connection.isLimitedTypeEngine) {
      typeInfoEntry2.precision = 64000;
    } else {
      typeInfoEntry2.precision = 10485760;
    }

    results.addEntry(typeInfoEntry2);

    // <NUMERIC>
    typeInfoEntry2 = new TypeInfoEntry();
    typeInfoEntry2.typeName = "NUMERIC";
    typeInfoEntry2.autoIncrement = null;
    typeInfoEntry2.caseSensitive = Boolean.FALSE;
    typeInfoEntry2.createParams = "precision,scale";
    typeInfoEntry2.dataType = (short) Types.NUMERIC;
    typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
    typeInfoEntry2.literalPrefix = null;
    typeInfoEntry2.literalSuffix = null;
    typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
    typeInfoEntry2.nullable = yes;
    typeInfoEntry2.numPrecRadix = null;
    typeInfoEntry2.searchable = searchable;
    typeInfoEntry2.unsignedAttribute = Boolean.FALSE;

    // Either flag caps NUMERIC at precision 38 with scale 0..37. Otherwise the range is precision
    // 1000 with scale 0..999, so the maximum scale is always one less than the precision.
    if (connection.isLimitedTypeEngine || connection.isRedshift) {
      typeInfoEntry2.maximumScale = (short) 37;
      typeInfoEntry2.minimumScale = (short) 0;
      typeInfoEntry2.precision = 38;
    } else {
      typeInfoEntry2.maximumScale = (short) 999;
      typeInfoEntry2.minimumScale = (short) 0;
      typeInfoEntry2.precision = 1000;
    }

    results.addEntry(typeInfoEntry2);

    // <INTEGER>
    results.addEntry(makeIntegerType(yes, searchable, "INTEGER"));

    if (!connection.isRedshift) {
      TypeInfoEntry typeInfoEntry3;
      // <SERIAL>
      typeInfoEntry3 = new TypeInfoEntry();
      typeInfoEntry3.typeName = "SERIAL";
      typeInfoEntry3.autoIncrement = Boolean.TRUE;
      typeInfoEntry3.caseSensitive = Boolean.FALSE;
      typeInfoEntry3.createParams = null;
      // The literal 4 is the value of Types.INTEGER, so SERIAL reports the same JDBC type as
      // INTEGER. It differs by being auto-increment and non-nullable.
      typeInfoEntry3.dataType = (short) 4;
      typeInfoEntry3.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry3.literalPrefix = null;
      typeInfoEntry3.literalSuffix = null;
      typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
      typeInfoEntry3.maximumScale = (short) 0;
      typeInfoEntry3.minimumScale = (short) 0;
      typeInfoEntry3.nullable = no;
      typeInfoEntry3.numPrecRadix = 10;
      typeInfoEntry3.precision = 10;
      typeInfoEntry3.searchable = searchable;
      typeInfoEntry3.unsignedAttribute = Boolean.FALSE;
      results.addEntry(typeInfoEntry3);
    }

    // <SMALLINT>
    typeInfoEntry2 = new TypeInfoEntry();
    typeInfoEntry2.typeName = "SMALLINT";
    typeInfoEntry2.autoIncrement = Boolean.FALSE;
    typeInfoEntry2.caseSensitive = Boolean.FALSE;
    typeInfoEntry2.createParams = null;
    typeInfoEntry2.dataType = (short) Types.SMALLINT;
    typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
    typeInfoEntry2.literalPrefix = null;
    typeInfoEntry2.literalSuffix = null;
    typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
    typeInfoEntry2.maximumScale = (short) 0;
    typeInfoEntry2.minimumScale = (short) 0;
    typeInfoEntry2.nullable = yes;
    typeInfoEntry2.numPrecRadix = 10;
    // SMALLINT is listed with precision 5 in radix 10, for example the five digits of 32767.
    typeInfoEntry2.precision = 5;
    typeInfoEntry2.searchable = searchable;
    typeInfoEntry2.unsignedAttribute = Boolean.FALSE;
    results.addEntry(typeInfoEntry2);

    // <REAL>
    typeInfoEntry2 = new TypeInfoEntry();
    typeInfoEntry2.typeName = "REAL";
    typeInfoEntry2.autoIncrement = Boolean.FALSE;
    typeInfoEntry2.caseSensitive = Boolean.FALSE;
    typeInfoEntry2.createParams = "precision";
    typeInfoEntry2.dataType = (short) Types.REAL;
    typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
    typeInfoEntry2.literalPrefix = null;
    typeInfoEntry2.literalSuffix = null;
    typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
    typeInfoEntry2.maximumScale = null;
    typeInfoEntry2.minimumScale = null;
    typeInfoEntry2.nullable = yes;
    // REAL and DOUBLE PRECISION give their precision in binary digits (radix 2): 24 bits and 53
    // bits.
    typeInfoEntry2.numPrecRadix = 2;
    typeInfoEntry2.precision = 24;
    typeInfoEntry2.searchable = searchable;
    typeInfoEntry2.unsignedAttribute = Boolean.FALSE;
    results.addEntry(typeInfoEntry2);

    // <DOUBLE PRECISION>
    typeInfoEntry2 = new TypeInfoEntry();
    typeInfoEntry2.typeName = "DOUBLE PRECISION";
    typeInfoEntry2.autoIncrement = Boolean.FALSE;
    typeInfoEntry2.caseSensitive = Boolean.FALSE;
    typeInfoEntry2.createParams = null;
    typeInfoEntry2.dataType = (short) Types.DOUBLE;
    typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
    typeInfoEntry2.literalPrefix = null;
    typeInfoEntry2.literalSuffix = null;
    typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
    typeInfoEntry2.maximumScale = null;
    typeInfoEntry2.minimumScale = null;
    typeInfoEntry2.nullable = yes;
    typeInfoEntry2.numPrecRadix = 2;
    typeInfoEntry2.precision = 53;
    typeInfoEntry2.searchable = searchable;
    typeInfoEntry2.unsignedAttribute = Boolean.FALSE;
    results.addEntry(typeInfoEntry2);

    // CHARACTER VARYING
    typeInfoEntry2 = new TypeInfoEntry();
    typeInfoEntry2.typeName = "CHARACTER VARYING";
    typeInfoEntry2.autoIncrement = null;
    typeInfoEntry2.caseSensitive = Boolean.TRUE;
    typeInfoEntry2.createParams = "max length";
    typeInfoEntry2.dataType = (short) Types.VARCHAR;
    typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
    typeInfoEntry2.literalPrefix = "\'";
    typeInfoEntry2.literalSuffix = "\'";
    typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
    typeInfoEntry2.maximumScale = null;
    typeInfoEntry2.minimumScale = null;
    typeInfoEntry2.nullable = yes;
    typeInfoEntry2.numPrecRadix = null;
    typeInfoEntry2.searchable = searchable;
    typeInfoEntry2.unsignedAttribute = null;

    // The limited-type engine is tested first, giving 64000. Redshift gives 65535, and every other
    // engine gives 10485760.
    if (connection.isLimitedTypeEngine) {
      typeInfoEntry2.precision = 64000;
    } else if (connection.isRedshift) {
      typeInfoEntry2.precision = 65535;
    } else {
      typeInfoEntry2.precision = 10485760;
    }

    results.addEntry(typeInfoEntry2);

    // <TIMESTAMP WITH TIME ZONE>
    typeInfoEntry2 = new TypeInfoEntry();
    // This zoned timestamp is reported as plain Types.TIMESTAMP with precision 34 and scale 0..6.
    // Its literals use the JDBC escape form {ts'...'}.
    typeInfoEntry2.typeName = "TIMESTAMP WITH TIME ZONE";
    typeInfoEntry2.autoIncrement = null;
    typeInfoEntry2.caseSensitive = Boolean.FALSE;
    typeInfoEntry2.createParams = "fractional_seconds_precision";
    typeInfoEntry2.dataType = (short) Types.TIMESTAMP;
    typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
    typeInfoEntry2.literalPrefix = "{ts'";
    typeInfoEntry2.literalSuffix = "'}";
    typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
    typeInfoEntry2.maximumScale = (short) 6;
    typeInfoEntry2.minimumScale = (short) 0;
    typeInfoEntry2.nullable = yes;
    typeInfoEntry2.numPrecRadix = null;
    typeInfoEntry2.precision = 34;
    typeInfoEntry2.searchable = searchable;
    typeInfoEntry2.unsignedAttribute = null;
    results.addEntry(typeInfoEntry2);

    // <DATE>
    typeInfoEntry2 = new TypeInfoEntry();
    typeInfoEntry2.typeName = "DATE";
    typeInfoEntry2.autoIncrement = null;
    typeInfoEntry2.caseSensitive = Boolean.FALSE;
    typeInfoEntry2.createParams = null;
    typeInfoEntry2.dataType = (short) Types.DATE;
    typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
    typeInfoEntry2.literalPrefix = "{d'";
    typeInfoEntry2.literalSuffix = "'}";
    typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
    typeInfoEntry2.maximumScale = null;
    typeInfoEntry2.minimumScale = null;
    typeInfoEntry2.nullable = yes;
    typeInfoEntry2.numPrecRadix = null;
    // DATE precision 10 is the length of the text form yyyy-mm-dd.
    typeInfoEntry2.precision = 10;
    typeInfoEntry2.searchable = searchable;
    typeInfoEntry2.unsignedAttribute = null;
    results.addEntry(typeInfoEntry2);

    // <TIME WITHOUT TIME ZONE>
    int dataType;
    int precision;

    // useTimeType decides how TIME WITHOUT TIME ZONE is reported. When set, it is Types.TIME with
    // precision 15. When not set, it is Types.TIMESTAMP with precision 26, the same width as the
    // timestamp entry below.
    if (connection.useTimeType) {
      dataType = Types.TIME;
      precision = 15;
    } else {
      dataType = Types.TIMESTAMP;
      precision = 26;
    }

    // Even when reported as TIMESTAMP, the entry is named TIME and keeps the {t'...'} escape and a
    // maximum fractional scale of 6.
    results.addEntry(makeTimeType(yes, // Nullable
        searchable, // Searchable
        "fractional_seconds_precision", // Create params
        "{t'", // Prefix
        "'}", // Suffix
        null, // Unsigned attribute
        (short) dataType, // JDBC type
        precision, // Precision
        (short) (6 /* Max Fractional Second Precision */)));

    // <TIMESTAMP WITHOUT TIME ZONE>
    results.addEntry(makeTimestampType(yes, searchable, "fractional_seconds_precision", "{ts'", "'}",
        null));

    // <TIME WITH TIME ZONE>
    typeInfoEntry2 = new TypeInfoEntry();
    typeInfoEntry2.typeName = "TIME WITH TIME ZONE";
    typeInfoEntry2.autoIncrement = null;
    typeInfoEntry2.caseSensitive = Boolean.FALSE;
    typeInfoEntry2.createParams = "fractional_seconds_precision";
    typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
    typeInfoEntry2.literalPrefix = "{t'";
    typeInfoEntry2.literalSuffix = "'}";
    typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
    typeInfoEntry2.maximumScale = (short) 6;
    typeInfoEntry2.minimumScale = (short) 0;
    typeInfoEntry2.nullable = yes;
    typeInfoEntry2.numPrecRadix = null;
    typeInfoEntry2.searchable = searchable;
    typeInfoEntry2.unsignedAttribute = null;

    // The same useTimeType switch applies to the zoned time, with widths 21 (TIME) or 32
    // (TIMESTAMP). The flag therefore controls both time entries together.
    if (connection.useTimeType) {
      typeInfoEntry2.dataType = (short) java.sql.Types.TIME;
      typeInfoEntry2.precision = 21;
    } else {
      typeInfoEntry2.dataType = (short) java.sql.Types.TIMESTAMP;
      typeInfoEntry2.precision = 32;
    }

    results.addEntry(typeInfoEntry2);

    // <JSON>
    if ((connection.isGreenplum && connection.serverVersionNumber >= 5000000L)
        || (connection.isPostgres && connection.serverVersionNumber >= 9020000L)) {
      TypeInfoEntry typeInfoEntry = new TypeInfoEntry();
      typeInfoEntry.typeName = "JSON";
      typeInfoEntry.dataType = (short) Types.VARCHAR;
      typeInfoEntry.precision = Integer.MAX_VALUE;
      typeInfoEntry.literalPrefix = "\'";
      typeInfoEntry.literalSuffix = "\'";
      typeInfoEntry.createParams = null;
      typeInfoEntry.nullable = yes;
      typeInfoEntry.caseSensitive = Boolean.TRUE;
      typeInfoEntry.searchable = searchable;
      typeInfoEntry.unsignedAttribute = null;
      typeInfoEntry.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry.autoIncrement = null;
      typeInfoEntry.localTypeName = typeInfoEntry.typeName;
      typeInfoEntry.minimumScale = null;
      typeInfoEntry.maximumScale = null;
      typeInfoEntry.numPrecRadix = null;
      results.addEntry(typeInfoEntry);
    }

    // <JSONB>
    if (connection.isPostgres && connection.serverVersionNumber >= 9040000L) {
      TypeInfoEntry typeInfoEntry = new TypeInfoEntry();
      typeInfoEntry.typeName = "JSONB";
      typeInfoEntry.dataType = (short) Types.VARCHAR;
      typeInfoEntry.precision = Integer.MAX_VALUE;
      typeInfoEntry.literalPrefix = "\'";
      typeInfoEntry.literalSuffix = "\'";
      typeInfoEntry.createParams = null;
      typeInfoEntry.nullable = yes;
      typeInfoEntry.caseSensitive = Boolean.TRUE;
      typeInfoEntry.searchable = searchable;
      typeInfoEntry.unsignedAttribute = null;
      typeInfoEntry.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry.autoIncrement = null;
      typeInfoEntry.localTypeName = typeInfoEntry.typeName;
      typeInfoEntry.minimumScale = null;
      typeInfoEntry.maximumScale = null;
      typeInfoEntry.numPrecRadix = null;
      results.addEntry(typeInfoEntry);
    }

    // <UUID>
    if ((connection.isGreenplum && connection.serverVersionNumber >= 5000000L)
        || (connection.isPostgres && connection.serverVersionNumber >= 8030000L)) {
      TypeInfoEntry typeInfoEntry = new TypeInfoEntry();
      typeInfoEntry.typeName = "UUID";
      typeInfoEntry.dataType = (short) Types.VARCHAR;
      // Precision 36 is the length of a UUID in its text form: 32 hex digits plus 4 hyphens.
      typeInfoEntry.precision = 36;
      typeInfoEntry.literalPrefix = "\'";
      typeInfoEntry.literalSuffix = "\'";
      typeInfoEntry.createParams = null;
      typeInfoEntry.nullable = yes;
      typeInfoEntry.caseSensitive = Boolean.FALSE;
      typeInfoEntry.searchable = searchable;
      typeInfoEntry.unsignedAttribute = null;
      typeInfoEntry.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry.autoIncrement = null;
      typeInfoEntry.localTypeName = typeInfoEntry.typeName;
      typeInfoEntry.minimumScale = null;
      typeInfoEntry.maximumScale = null;
      typeInfoEntry.numPrecRadix = null;
      results.addEntry(typeInfoEntry);
    }

    // <TXID_SNAPSHOT>

    if ((connection.isPostgres && connection.serverVersionNumber >= 8030000L)
        || (connection.isGreenplum && connection.serverVersionNumber >= 5000000L)) {
      TypeInfoEntry typeInfoEntry = new TypeInfoEntry();
      typeInfoEntry.typeName = "TXID_SNAPSHOT";
      typeInfoEntry.dataType = (short) Types.VARCHAR;
      // TXID_SNAPSHOT takes its length from the connection's defaultTypeLength rather than a fixed
      // number. It is the one entry here marked as not searchable.
      typeInfoEntry.precision = connection.defaultTypeLength;
      typeInfoEntry.literalPrefix = "\'";
      typeInfoEntry.literalSuffix = "\'";
      typeInfoEntry.createParams = null;
      typeInfoEntry.nullable = yes;
      typeInfoEntry.caseSensitive = Boolean.FALSE;
      typeInfoEntry.searchable = none;
      typeInfoEntry.unsignedAttribute = null;
      typeInfoEntry.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry.autoIncrement = null;
      typeInfoEntry.localTypeName = typeInfoEntry.typeName;
      typeInfoEntry.minimumScale = null;
      typeInfoEntry.maximumScale = null;
      typeInfoEntry.numPrecRadix = null;
      results.addEntry(typeInfoEntry);
    }

    // The geometric types are skipped on Redshift. For the others, POINT is 64, CIRCLE 96, and
    // LSEG and BOX 128; PATH and POLYGON fall to the default branch and get the connection's
    // defaultTypeLength.
    if (!connection.isRedshift) {
      for (final String pgType : new String[] {"POINT", "LSEG", "BOX", "PATH", "POLYGON", "CIRCLE"}) {
        int length;

        switch (pgType) {
          case "POINT":
            length = 64;
            break;
          case "CIRCLE":
            length = 96;
            break;
          case "LSEG":
          case "BOX":
            length = 128;
            break;
          default:
            length = connection.defaultTypeLength;
        }

        results.addEntry(makeGeometryType(yes, length, pgType));
      }

      // LINE is listed for every Postgres connection, but for Greenplum only at or above the
      // version threshold. It always uses the default type length.
      if (connection.isPostgres || (connection.isGreenplum && connection.serverVersionNumber >= 6000000L)) {
        results.addEntry(makeGeometryType(yes, connection.defaultTypeLength, "LINE"));
      }

      // Network address types
      TypeInfoEntry typeInfoEntry3;

      typeInfoEntry3 = new TypeInfoEntry();
      typeInfoEntry3.typeName = "INET";
      typeInfoEntry3.autoIncrement = null;
      typeInfoEntry3.caseSensitive = Boolean.FALSE;
      typeInfoEntry3.createParams = null;
      typeInfoEntry3.dataType = (short) Types.VARCHAR;
      typeInfoEntry3.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry3.literalPrefix = "\'";
      typeInfoEntry3.literalSuffix = "\'";
      typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
      typeInfoEntry3.maximumScale = null;
      typeInfoEntry3.minimumScale = null;
      typeInfoEntry3.nullable = yes;
      typeInfoEntry3.numPrecRadix = null;
      // INET and CIDR both report 128 characters as VARCHAR. MACADDR reports 17, the length of six
      // colon-separated hex pairs such as 08:00:2b:01:02:03.
      typeInfoEntry3.precision = 128;
      typeInfoEntry3.searchable = searchable;
      typeInfoEntry3.unsignedAttribute = null;
      results.addEntry(typeInfoEntry3);

      typeInfoEntry3 = new TypeInfoEntry();
      typeInfoEntry3.typeName = "CIDR";
      typeInfoEntry3.autoIncrement = null;
      typeInfoEntry3.caseSensitive = Boolean.FALSE;
      typeInfoEntry3.createParams = null;
      typeInfoEntry3.dataType = (short) Types.VARCHAR;
      typeInfoEntry3.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry3.literalPrefix = "\'";
      typeInfoEntry3.literalSuffix = "\'";
      typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
      typeInfoEntry3.maximumScale = null;
      typeInfoEntry3.minimumScale = null;
      typeInfoEntry3.nullable = yes;
      typeInfoEntry3.numPrecRadix = null;
      typeInfoEntry3.precision = 128;
      typeInfoEntry3.searchable = searchable;
      typeInfoEntry3.unsignedAttribute = null;
      results.addEntry(typeInfoEntry3);

      typeInfoEntry3 = new TypeInfoEntry();
      typeInfoEntry3.typeName = "MACADDR";
      typeInfoEntry3.autoIncrement = null;
      typeInfoEntry3.caseSensitive = Boolean.FALSE;
      typeInfoEntry3.createParams = null;
      typeInfoEntry3.dataType = (short) Types.VARCHAR;
      typeInfoEntry3.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry3.literalPrefix = "\'";
      typeInfoEntry3.literalSuffix = "\'";
      typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
      typeInfoEntry3.maximumScale = null;
      typeInfoEntry3.minimumScale = null;
      typeInfoEntry3.nullable = yes;
      typeInfoEntry3.numPrecRadix = null;
      typeInfoEntry3.precision = 17;
      typeInfoEntry3.searchable = searchable;
      typeInfoEntry3.unsignedAttribute = null;
      results.addEntry(typeInfoEntry3);

      // MACADDR8 is listed only for Postgres past this threshold and reports the same 17-character
      // precision as MACADDR.
      if (connection.isPostgres && connection.serverVersionNumber >= 10000000L) {
        typeInfoEntry3 = new TypeInfoEntry();
        typeInfoEntry3.typeName = "MACADDR8";
        typeInfoEntry3.autoIncrement = null;
        typeInfoEntry3.caseSensitive = Boolean.FALSE;
        typeInfoEntry3.createParams = null;
        typeInfoEntry3.dataType = (short) Types.VARCHAR;
        typeInfoEntry3.fixedPrecScale = Boolean.FALSE;
        typeInfoEntry3.literalPrefix = "\'";
        typeInfoEntry3.literalSuffix = "\'";
        typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
        typeInfoEntry3.maximumScale = null;
        typeInfoEntry3.minimumScale = null;
        typeInfoEntry3.nullable = yes;
        typeInfoEntry3.numPrecRadix = null;
        typeInfoEntry3.precision = 17;
        typeInfoEntry3.searchable = searchable;
        typeInfoEntry3.unsignedAttribute = null;
        results.addEntry(typeInfoEntry3);
      }

      // pg_lsn type for holding LSN values
      if (connection.isPostgres && connection.serverVersionNumber >= 9040000L) {
        // PG_LSN is listed only under the same Postgres threshold as JSONB.
        typeInfoEntry3 = new TypeInfoEntry();
        typeInfoEntry3.typeName = "PG_LSN";
        typeInfoEntry3.autoIncrement = null;
        typeInfoEntry3.caseSensitive = Boolean.FALSE;
        typeInfoEntry3.createParams = null;
        typeInfoEntry3.dataType = (short) Types.VARCHAR;
        typeInfoEntry3.fixedPrecScale = Boolean.FALSE;
        typeInfoEntry3.literalPrefix = "\'";
        typeInfoEntry3.literalSuffix = "\'";
        typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
        typeInfoEntry3.maximumScale = null;
        typeInfoEntry3.minimumScale = null;
        typeInfoEntry3.nullable = yes;
        typeInfoEntry3.numPrecRadix = null;
        typeInfoEntry3.precision = 17;
        typeInfoEntry3.searchable = searchable;
        typeInfoEntry3.unsignedAttribute = null;
        results.addEntry(typeInfoEntry3);
      }

      // <MONEY>
      typeInfoEntry3 = new TypeInfoEntry();
      typeInfoEntry3.typeName = "MONEY";
      typeInfoEntry3.autoIncrement = null;
      typeInfoEntry3.caseSensitive = Boolean.FALSE;
      typeInfoEntry3.createParams = null;
      typeInfoEntry3.dataType = (short) Types.VARCHAR;
      // MONEY is the only entry marked fixedPrecScale, with scale fixed at exactly 2.
      typeInfoEntry3.fixedPrecScale = Boolean.TRUE;
      typeInfoEntry3.literalPrefix = "'";
      typeInfoEntry3.literalSuffix = "'";
      typeInfoEntry3.localTypeName = typeInfoEntry3.typeName;
      typeInfoEntry3.searchable = searchable;
      typeInfoEntry3.unsignedAttribute = null;
      typeInfoEntry3.nullable = yes;
      typeInfoEntry3.numPrecRadix = null;
      typeInfoEntry3.maximumScale = (short) 2;
      typeInfoEntry3.minimumScale = (short) 2;

      // Newer Postgres or Greenplum servers report MONEY with precision 27; anything else gets 15.
      if ((connection.isPostgres && connection.serverVersionNumber >= 8030000L)
          || (connection.isGreenplum && connection.serverVersionNumber >= 5000000L)) {
        typeInfoEntry3.precision = 27;
      } else {
        typeInfoEntry3.precision = 15;
      }

      results.addEntry(typeInfoEntry3);
    }

    // Build the Add-On types
    for (Map.Entry<String, String> addOnType : connection.addOnTypes.entrySet()) {
      // The comparisons are exact and case-sensitive. "GEOMETRY" is skipped, but "geometry" falls
      // to the generic branch below and is listed as a VARCHAR named GEOMETRY after upper-casing.
      if ("GEOGRAPHY".equals(addOnType.getValue()) || "GEOMETRY".equals(addOnType.getValue())) {
        continue;
      }

      // CITEXT is listed as a case-insensitive LONGVARCHAR with the same 1073741823 precision TEXT
      // uses off Redshift. The continue stops it from also getting the generic entry.
      if ("CITEXT".equals(addOnType.getValue())) {
        typeInfoEntry2 = new TypeInfoEntry();
        typeInfoEntry2.typeName = "CITEXT";
        typeInfoEntry2.autoIncrement = null;
        typeInfoEntry2.caseSensitive = Boolean.FALSE;
        typeInfoEntry2.createParams = null;
        typeInfoEntry2.dataType = (short) Types.LONGVARCHAR;
        typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
        typeInfoEntry2.literalPrefix = "'";
        typeInfoEntry2.literalSuffix = "'";
        typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
        typeInfoEntry2.maximumScale = null;
        typeInfoEntry2.minimumScale = null;
        typeInfoEntry2.nullable = yes;
        typeInfoEntry2.numPrecRadix = null;
        typeInfoEntry2.precision = 1073741823;
        typeInfoEntry2.searchable = searchable;
        typeInfoEntry2.unsignedAttribute = null;
        results.addEntry(typeInfoEntry2);
        continue;
      }

      typeInfoEntry2 = new TypeInfoEntry();
      // Any other add-on type name is upper-cased and reported as a VARCHAR of length 10485760
      // with quoted literals. For example, the value "hstore" becomes an entry named HSTORE.
      typeInfoEntry2.typeName = addOnType.getValue().toUpperCase();
      typeInfoEntry2.autoIncrement = null;
      typeInfoEntry2.caseSensitive = Boolean.FALSE;
      typeInfoEntry2.createParams = null;
      typeInfoEntry2.dataType = (short) Types.VARCHAR;
      typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry2.literalPrefix = "\'";
      typeInfoEntry2.literalSuffix = "\'";
      typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
      typeInfoEntry2.maximumScale = null;
      typeInfoEntry2.minimumScale = null;
      typeInfoEntry2.nullable = yes;
      typeInfoEntry2.numPrecRadix = null;
      typeInfoEntry2.precision = 10485760;
      typeInfoEntry2.searchable = searchable;
      typeInfoEntry2.unsignedAttribute = null;
      results.addEntry(typeInfoEntry2);
    }

    // INTERVAL is listed only off Redshift, as a 64-character VARCHAR with quoted literals.
    if (!connection.isRedshift) {
      // <INTERVAL>
      typeInfoEntry2 = new TypeInfoEntry();
      typeInfoEntry2.typeName = "INTERVAL";
      typeInfoEntry2.dataType = (short) Types.VARCHAR;
      typeInfoEntry2.precision = 64;
      typeInfoEntry2.literalPrefix = "'";
      typeInfoEntry2.literalSuffix = "'";
      typeInfoEntry2.createParams = null;
      typeInfoEntry2.nullable = yes;
      typeInfoEntry2.caseSensitive = Boolean.FALSE;
      typeInfoEntry2.searchable = searchable;
      typeInfoEntry2.unsignedAttribute = Boolean.TRUE;
      typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry2.autoIncrement = Boolean.FALSE;
      typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
      typeInfoEntry2.minimumScale = (short) 0;
      typeInfoEntry2.maximumScale = (short) 0;
      typeInfoEntry2.numPrecRadix = 10;
      results.addEntry(typeInfoEntry2);
    }

    // The six range types are listed together for Postgres or Greenplum past their thresholds.
    // Each is a VARCHAR whose precision is a fixed text width, from 25 for DATERANGE up to 1350
    // for NUMRANGE.
    if ((connection.isPostgres && connection.serverVersionNumber >= 9020000L)
        || (connection.isGreenplum && connection.serverVersionNumber >= 6000000L)) {
      // <INT4RANGE>
      typeInfoEntry2 = new TypeInfoEntry();
      typeInfoEntry2.typeName = "INT4RANGE";
      typeInfoEntry2.dataType = (short) Types.VARCHAR;
      typeInfoEntry2.precision = 38;
      typeInfoEntry2.literalPrefix = "'";
      typeInfoEntry2.literalSuffix = "'";
      typeInfoEntry2.createParams = null;
      typeInfoEntry2.nullable = yes;
      typeInfoEntry2.caseSensitive = Boolean.FALSE;
      typeInfoEntry2.searchable = searchable;
      typeInfoEntry2.unsignedAttribute = Boolean.TRUE;
      typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry2.autoIncrement = Boolean.FALSE;
      typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
      typeInfoEntry2.minimumScale = (short) 0;
      typeInfoEntry2.maximumScale = (short) 0;
      typeInfoEntry2.numPrecRadix = 10;
      results.addEntry(typeInfoEntry2);

      // <INT8RANGE>
      typeInfoEntry2 = new TypeInfoEntry();
      typeInfoEntry2.typeName = "INT8RANGE";
      typeInfoEntry2.dataType = (short) Types.VARCHAR;
      typeInfoEntry2.precision = 56;
      typeInfoEntry2.literalPrefix = "'";
      typeInfoEntry2.literalSuffix = "'";
      typeInfoEntry2.createParams = null;
      typeInfoEntry2.nullable = yes;
      typeInfoEntry2.caseSensitive = Boolean.FALSE;
      typeInfoEntry2.searchable = searchable;
      typeInfoEntry2.unsignedAttribute = Boolean.TRUE;
      typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry2.autoIncrement = Boolean.FALSE;
      typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
      typeInfoEntry2.minimumScale = (short) 0;
      typeInfoEntry2.maximumScale = (short) 0;
      typeInfoEntry2.numPrecRadix = 10;
      results.addEntry(typeInfoEntry2);

      // <NUMRANGE>
      typeInfoEntry2 = new TypeInfoEntry();
      typeInfoEntry2.typeName = "NUMRANGE";
      typeInfoEntry2.dataType = (short) Types.VARCHAR;
      typeInfoEntry2.precision = 1350;
      typeInfoEntry2.literalPrefix = "'";
      typeInfoEntry2.literalSuffix = "'";
      typeInfoEntry2.createParams = null;
      typeInfoEntry2.nullable = yes;
      typeInfoEntry2.caseSensitive = Boolean.FALSE;
      typeInfoEntry2.searchable = searchable;
      typeInfoEntry2.unsignedAttribute = Boolean.TRUE;
      typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry2.autoIncrement = Boolean.FALSE;
      typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
      typeInfoEntry2.minimumScale = (short) 0;
      typeInfoEntry2.maximumScale = (short) 0;
      typeInfoEntry2.numPrecRadix = 10;
      results.addEntry(typeInfoEntry2);

      // <TSRANGE>
      typeInfoEntry2 = new TypeInfoEntry();
      typeInfoEntry2.typeName = "TSRANGE";
      typeInfoEntry2.dataType = (short) Types.VARCHAR;
      typeInfoEntry2.precision = 57;
      typeInfoEntry2.literalPrefix = "'";
      typeInfoEntry2.literalSuffix = "'";
      typeInfoEntry2.createParams = null;
      typeInfoEntry2.nullable = yes;
      typeInfoEntry2.caseSensitive = Boolean.FALSE;
      typeInfoEntry2.searchable = searchable;
      typeInfoEntry2.unsignedAttribute = Boolean.TRUE;
      typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry2.autoIncrement = Boolean.FALSE;
      typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
      typeInfoEntry2.minimumScale = (short) 0;
      typeInfoEntry2.maximumScale = (short) 0;
      typeInfoEntry2.numPrecRadix = 10;
      results.addEntry(typeInfoEntry2);

      // <TSTZRANGE>
      typeInfoEntry2 = new TypeInfoEntry();
      typeInfoEntry2.typeName = "TSTZRANGE";
      typeInfoEntry2.dataType = (short) Types.VARCHAR;
      typeInfoEntry2.precision = 65;
      typeInfoEntry2.literalPrefix = "'";
      typeInfoEntry2.literalSuffix = "'";
      typeInfoEntry2.createParams = null;
      typeInfoEntry2.nullable = yes;
      typeInfoEntry2.caseSensitive = Boolean.FALSE;
      typeInfoEntry2.searchable = searchable;
      typeInfoEntry2.unsignedAttribute = Boolean.TRUE;
      typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry2.autoIncrement = Boolean.FALSE;
      typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
      typeInfoEntry2.minimumScale = (short) 0;
      typeInfoEntry2.maximumScale = (short) 0;
      typeInfoEntry2.numPrecRadix = 10;
      results.addEntry(typeInfoEntry2);

      // <DATERANGE>
      typeInfoEntry2 = new TypeInfoEntry();
      typeInfoEntry2.typeName = "DATERANGE";
      typeInfoEntry2.dataType = (short) Types.VARCHAR;
      typeInfoEntry2.precision = 25;
      typeInfoEntry2.literalPrefix = "'";
      typeInfoEntry2.literalSuffix = "'";
      typeInfoEntry2.createParams = null;
      typeInfoEntry2.nullable = yes;
      typeInfoEntry2.caseSensitive = Boolean.FALSE;
      typeInfoEntry2.searchable = searchable;
      typeInfoEntry2.unsignedAttribute = Boolean.TRUE;
      typeInfoEntry2.fixedPrecScale = Boolean.FALSE;
      typeInfoEntry2.autoIncrement = Boolean.FALSE;
      typeInfoEntry2.localTypeName = typeInfoEntry2.typeName;
      typeInfoEntry2.minimumScale = (short) 0;
      typeInfoEntry2.maximumScale = (short) 0;
      typeInfoEntry2.numPrecRadix = 10;
      results.addEntry(typeInfoEntry2);
    }

    // The list holds only the entries whose conditions passed for this connection. There are no
    // duplicate checks beyond the add-on loop's own skips.
    return results;
  }

  /**
   * Creates a type entry for the {@code XML} type.
   * 
   * @param makeNullable The nullability code.
   * @param makeSearchable The searchability code.
   * @param newLength The precision of the type.
   * @param addCurrency The unsigned attribute.
   * @return The populated type entry.
   */
  protected TypeInfoEntry makeXmlType(Short makeNullable, Short makeSearchable, Integer newLength,
      Boolean addCurrency) {

    // The entry is reported as Types.SQLXML. The caller's last argument becomes the unsigned
    // attribute, and nullability, searchability and precision are also passed straight through.
    TypeInfoEntry xml = new TypeInfoEntry();

    xml.typeName = "XML";
    xml.autoIncrement = null;
    xml.caseSensitive = true;
    xml.createParams = null;
    xml.dataType = (short) java.sql.Types.SQLXML;
    xml.fixedPrecScale = false;
    xml.literalPrefix = "'";
    xml.literalSuffix = "'";
    xml.localTypeName = xml.typeName;
    xml.maximumScale = null;
    xml.minimumScale = null;
    xml.nullable = makeNullable;
    xml.numPrecRadix = null;
    xml.precision = newLength;
    xml.searchable = makeSearchable;
    xml.unsignedAttribute = addCurrency;

    return xml;
  }

  /**
   * Creates a type entry for a {@code TIMESTAMP WITHOUT TIME ZONE}.
   * 
   * @param makeNullable The nullability code.
   * @param makeSearchable The searchability code.
   * @param createArgs The SQL argument used when creating the type.
   * @param typePre The string used to prefix a value of this type.
   * @param typeSuf The string used to suffix a value of this type.
   * @param increments The unsigned attribute.
   * @return The populated type entry.
   */
  protected TypeInfoEntry makeTimestampType(Short makeNullable, Short makeSearchable,
      String createArgs, String typePre, String typeSuf, Boolean increments) {

    // The width is fixed at 26 whatever the caller passes. A longer text form would need this
    // constant changed.
    final int TYPE_SIZE = 26; // "yyyy-mm-dd hh:mm:ss.ffffff".length()

    TypeInfoEntry entry = new TypeInfoEntry();

    // The name is always TIMESTAMP. getTypeInfo calls this only for the zone-less timestamp and
    // builds the zoned one by hand.
    entry.typeName = "TIMESTAMP";
    entry.autoIncrement = null;
    entry.caseSensitive = false;
    entry.createParams = createArgs;
    entry.dataType = (short) Types.TIMESTAMP;
    entry.fixedPrecScale = false;
    entry.literalPrefix = typePre;
    entry.literalSuffix = typeSuf;
    entry.localTypeName = entry.typeName;
    entry.minimumScale = (short) 0;
    entry.nullable = makeNullable;
    entry.numPrecRadix = null;
    entry.precision = TYPE_SIZE;
    entry.maximumScale = (short) 6; // Max value
    entry.searchable = makeSearchable;
    entry.unsignedAttribute = increments;

    return entry;
  }

  /**
   * Creates a type entry for a {@code TIME}.
   * 
   * @param makeNullable The nullability code.
   * @param makeSearchable The searchability code.
   * @param createArgs The SQL argument used when creating the type.
   * @param typePre The string used to prefix a value of this type.
   * @param typeSuf The string used to suffix a value of this type.
   * @param increments The unsigned attribute.
   * @param overrideType The JDBC type code to report.
   * @param typeSize The precision of the type.
   * @param typeMax The maximum scale.
   * @return The populated type entry.
   */
  protected TypeInfoEntry makeTimeType(Short makeNullable, Short makeSearchable,
      String createArgs, String typePre, String typeSuf, Boolean increments, Short overrideType,
      Integer typeSize, short typeMax) {

    // Unlike the timestamp helper, the JDBC type, precision and maximum scale all come from the
    // caller. The same entry can therefore describe a TIME or a TIMESTAMP-backed time.
    TypeInfoEntry entry = new TypeInfoEntry();

    entry.typeName = "TIME";
    entry.autoIncrement = null;
    entry.caseSensitive = false;
    entry.createParams = createArgs;
    entry.fixedPrecScale = false;
    entry.literalPrefix = typePre;
    entry.literalSuffix = typeSuf;
    entry.localTypeName = entry.typeName;
    entry.maximumScale = typeMax; // Max value
    entry.minimumScale = (short) 0;
    entry.nullable = makeNullable;
    entry.numPrecRadix = null;
    entry.searchable = makeSearchable;
    entry.unsignedAttribute = increments;
    entry.dataType = overrideType;
    entry.precision = typeSize;

    return entry;
  }

  /**
   * Creates a type entry for a {@code TEXT}.
   * 
   * @param makeNullable The nullability code.
   * @param makeSearchable The searchability code.
   * @param typeType The JDBC type code to report.
   * @param increments The unsigned attribute.
   * @param precision The precision of the type.
   * @return The populated type entry.
   */
  protected TypeInfoEntry makeTextType(Short makeNullable, Short makeSearchable, Short typeType,
      Boolean increments, Integer precision) {

    // TEXT is always case-sensitive with quoted literals. The JDBC type and precision come from
    // the caller, which lets getTypeInfo choose 256 or 1073741823.
    TypeInfoEntry entry = new TypeInfoEntry();

    entry.typeName = "TEXT";
    entry.autoIncrement = null;
    entry.caseSensitive = true;
    entry.createParams = null;
    entry.dataType = typeType;
    entry.fixedPrecScale = false;
    entry.literalPrefix = "'";
    entry.literalSuffix = "'";
    entry.localTypeName = entry.typeName;
    entry.maximumScale = null;
    entry.minimumScale = null;
    entry.nullable = makeNullable;
    entry.numPrecRadix = null;
    entry.searchable = makeSearchable;
    entry.unsignedAttribute = increments;
    entry.precision = precision;

    return entry;
  }

  /**
   * Creates a type entry for an {@code INTEGER}.
   * 
   * @param makeNullable The nullability code.
   * @param makeSearchable The searchability code.
   * @param typeName The name of the type.
   * @return The populated type entry.
   */
  protected TypeInfoEntry makeIntegerType(Short makeNullable, Short makeSearchable, String typeName) {

    // Only the name is taken from the caller. Everything else is the fixed INTEGER shape:
    // precision 10, radix 10, scale 0, signed, not auto-increment.
    TypeInfoEntry entry = new TypeInfoEntry();

    entry.typeName = typeName;
    entry.autoIncrement = false;
    entry.caseSensitive = false;
    entry.createParams = null;
    entry.dataType = (short) Types.INTEGER;
    entry.fixedPrecScale = false;
    entry.literalPrefix = null;
    entry.literalSuffix = null;
    entry.localTypeName = entry.typeName;
    entry.maximumScale = (short) 0;
    entry.minimumScale = (short) 0;
    entry.nullable = makeNullable;
    entry.numPrecRadix = 10;
    entry.precision = 10;
    entry.searchable = makeSearchable;
    entry.unsignedAttribute = false;

    return entry;
  }

  /**
   * Creates a type entry for a {@code BOOLEAN}.
   * 
   * @param makeIncrement The auto-increment attribute.
   * @param makeNullable The nullability code.
   * @param makeSearchable The searchability code.
   * @param typePre The string used to prefix a value of this type.
   * @param typeSuf The string used to suffix a value of this type.
   * @param increments The unsigned attribute.
   * @return The populated type entry.
   */
  protected TypeInfoEntry makeBooleanType(Boolean makeIncrement, Short makeNullable,
      Short makeSearchable, String typePre, String typeSuf, Boolean increments) {

    // Precision is always 1 and the JDBC type is always BOOLEAN. Auto-increment, literal markers
    // and the unsigned attribute pass straight through.
    TypeInfoEntry entry = new TypeInfoEntry();

    entry.typeName = "BOOLEAN";
    entry.autoIncrement = makeIncrement;
    entry.caseSensitive = false;
    entry.createParams = null;
    entry.dataType = (short) Types.BOOLEAN;
    entry.fixedPrecScale = false;
    entry.literalPrefix = typePre;
    entry.literalSuffix = typeSuf;
    entry.localTypeName = entry.typeName;
    entry.maximumScale = null;
    entry.minimumScale = null;
    entry.nullable = makeNullable;
    entry.numPrecRadix = null;
    entry.precision = 1;
    entry.searchable = makeSearchable;
    entry.unsignedAttribute = increments;

    return entry;
  }

  /**
   * Returns an empty result when the row belongs to a database other than the current one.
   * 
   * @param type The metadata kind.
   * @param queryRow The row to check.
   * @param queryInfo The query properties.
   * @param options Additional query options
   * @return The result for the row.
   * @throws SQLException Something went wrong.
   */
  @Override
  protected ResultSetColumn getColumnRow(final int type, TupleRow queryRow, QueryInfo queryInfo, ColumnOptions options)
      throws SQLException {

    // A null row skips the database check and goes straight to the base class.
    if (queryRow != null) {
      // Column holding the database name for this kind of row.
      int ourIndex = 1;
      // The index picks the row value that holds the database name, which varies by kind. Keys use
      // index 5, best-row-identifier and version-column rows use 9, schema rows use 2, and every
      // other kind falls back to 1.
      switch (type) {
        case KIND_KEYS:
          ourIndex = 5;
          break;
        case KIND_BEST_ROW_IDENTIFIER:
        case KIND_VERSION_COLUMNS:
          ourIndex = 9;
          break;
        case KIND_SCHEMAS:
          ourIndex = 2;
          break;
      }

      // The cast assumes the chosen value is a String or null. Any other type would throw
      // ClassCastException here.
      String fieldValue = (String) queryRow.getValue(ourIndex);

      // Return no rows for a database other than the current one.
      if (!isCurrentDatabase(fieldValue) && fieldValue != null) {
        // A null value never reaches this branch, so rows without a database name always pass to
        // the base class. When catalogs are off, isCurrentDatabase is false for any name, so every
        // row with a non-null name is cleared. The row is cleared before the empty result is
        // returned, so the caller's row holds no stale values.
        queryRow.clear();
        return new EmptyResultSet();
      }
    }

    return super.getColumnRow(type, queryRow, queryInfo, options);
  }

  /**
   * Returns the SQL for the given metadata kind, or null if there is none.
   * 
   * @param type The metadata kind.
   * @param tupleRow The current row.
   * @param queryInfo The query properties.
   * @return The SQL, or null.
   * @throws SQLException Something went wrong.
   */
  @Override
  protected String getColumnExpression(int type, TupleRow tupleRow, QueryInfo queryInfo)
      throws SQLException {

    // Each supported kind maps to one SQL builder, and each call gets the current row and query
    // properties. Kinds not listed fall through to a null return.
    switch (type) {
      case KIND_COLUMNS:
        return RedshiftSqlFunctions.sqlForKind1(connection, tupleRow, queryInfo, modernServer);
      case KIND_TABLES:
        return RedshiftSqlFunctions.sqlForKind2(connection, tupleRow, queryInfo);
      case KIND_PROCEDURES:
      case KIND_FUNCTIONS:
        // The flag is true for the procedures kind and false for functions.
        return RedshiftSqlFunctions.sqlForKind5Or23(connection, tupleRow, queryInfo, KIND_PROCEDURES == type);
      case KIND_PROCEDURE_COLUMNS:
      case KIND_FUNCTION_COLUMNS:
        // The flag here has the opposite sense to the one above: true for function columns, false
        // for procedure columns.
        return RedshiftSqlFunctions.sqlForKind6Or24(connection, tupleRow, queryInfo, KIND_FUNCTION_COLUMNS == type);
      case KIND_BEST_ROW_IDENTIFIER:
        return RedshiftSqlFunctions.sqlForKind7(connection, tupleRow, queryInfo);
      case KIND_CATALOGS:
        return RedshiftSqlFunctions.sqlForKind8(connection, queryInfo);
      case KIND_PRIMARY_KEYS:
        return RedshiftSqlFunctions.sqlForKind9(connection, tupleRow, queryInfo);
      case KIND_INDEX_INFO:
        return RedshiftSqlFunctions.sqlForKind10(connection, tupleRow, queryInfo);
      case KIND_TABLE_PRIVILEGES:
        return RedshiftSqlFunctions.sqlForKind11(connection, tupleRow, queryInfo);
      case KIND_KEYS:
        return RedshiftSqlFunctions.sqlForKind12(connection, tupleRow, queryInfo);
      case KIND_COLUMN_PRIVILEGES:
        return RedshiftSqlFunctions.sqlForKind13(connection, tupleRow, queryInfo);
      case KIND_UDTS:
        return RedshiftSqlFunctions.sqlForKind14(connection, tupleRow, queryInfo);
      case KIND_SCHEMAS:
        return RedshiftSqlFunctions.sqlForKind15(connection, queryInfo);
      case KIND_SUPER_TABLES:
        return RedshiftSqlFunctions.sqlForKind16(connection, tupleRow, queryInfo);
      case KIND_VERSION_COLUMNS:
        return RedshiftSqlFunctions.sqlForKind18(connection, tupleRow, queryInfo);
    }

    return null;
  }

  /**
   * Retrieves whether this database supports the JDBC scalar function CONVERT for conversions
   * between the JDBC types i and j.
   * 
   * @param fromType The type to convert from.
   * @param toType The type to convert to.
   * @return Always false.
   */
  @Override
  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    return false;
  }

  /**
   * Returns the current user of the connection.
   * 
   * @return Our user name.
   * @throws SQLException Something went wrong.
   */
  @Override
  protected String getUserName() throws SQLException {
    // The user name is asked of the connection on every call rather than cached, so it follows the
    // connection's current user.
    return connection.getCurrentUser();
  }

  /**
   * @param val The input string.
   * @return Always null.
   */
  @Override
  protected String getEscapedName(final String val) throws SQLException {
    return null;
  }

  /**
   * @param cacheRows The row count.
   * @return Always false.
   */
  @Override
  protected boolean supportsLimitedRows(final int cacheRows) {
    return false;
  }

  /**
   * @param numeric The numeric type.
   * @return Always null.
   * @throws SQLException Something went wrong.
   */
  @Override
  protected short[] getAllowedScales(int numeric) throws SQLException {
    return null;
  }

  /**
   * @param forType The numeric data type to inspect.
   * @return Always 0.
   * @throws SQLException Something went wrong.
   */
  @Override
  protected short getDecimalDigitsLimit(int forType) throws SQLException {
    return 0;
  }

  /**
   * @return Always true.
   */
  @Override
  protected boolean isCatalogSupported() {
    return true;
  }

  /**
   * Builds the entry for a geometric type. Each one is a quoted VARCHAR of the given length,
   * marked unsigned and not auto-increment, with scale 0 and radix 10. POINT and POLYGON get
   * searchable code 0 (the value of DatabaseMetaData.typeNoNulls); every other name gets
   * DatabaseMetaData.typeSearchable (3).
   */
  private TypeInfoEntry makeGeometryType(short makeNullable, int newLength, String name) {
    TypeInfoEntry entry = new TypeInfoEntry();

    entry.typeName = name;
    entry.dataType = (short) Types.VARCHAR;
    entry.precision = newLength;
    entry.literalPrefix = "'";
    entry.literalSuffix = "'";
    entry.createParams = null;
    entry.nullable = makeNullable;
    entry.caseSensitive = Boolean.FALSE;
    if (name.equals("POINT") || name.equals("POLYGON")) {
      entry.searchable = (short) DatabaseMetaData.typeNoNulls;
    } else {
      entry.searchable = (short) DatabaseMetaData.typeSearchable;
    }
    entry.unsignedAttribute = Boolean.TRUE;
    entry.fixedPrecScale = Boolean.FALSE;
    entry.autoIncrement = Boolean.FALSE;
    entry.localTypeName = entry.typeName;
    entry.minimumScale = (short) 0;
    entry.maximumScale = (short) 0;
    entry.numPrecRadix = 10;
    return entry;
  }

  /**
   * Checks whether the given database name is the connection's current database.
   * 
   * @param wanted Target that was wanted.
   * @return True if it is as required, or False.
   */
  boolean isCurrentDatabase(String wanted) {
    // True only when catalogs are supported and the name is null or equal to the current database.
    // The comparison is case-sensitive. With current database "dev": "dev" gives true, null gives
    // true, and "DEV" or "other" give false. With catalogs off, every input gives false, null
    // included.
    if (connection.supportsCatalogs() && (wanted == null || wanted.equals(connection.getCurrentDatabase()))) {
      return true;
    }

    return false;
  }
}
