/*
 * Supplies JDBC database metadata for a Hive-style connection, with variations for connections
 * flagged isImpala or isSpark and for feature flags read from the HiveConnection. The constructor
 * fills the capability fields inherited from BaseDatabaseMetaData and builds the type list once.
 * getTypeInfoList returns that list, and findTypeInfo maps server type names such as decimal(10,2)
 * onto its entries. Metadata requests reach createMetadataResult, which strips backquotes from
 * string arguments, then picks a result object by request code, throws for refused codes, or
 * returns an empty result. prepareMetadata caches the server's function names with one query and,
 * for code 23, rebuilds stringFunctions from that cache.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.ColumnCollection;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.EscapeFunctions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataResult;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.EmptyMetadataResult;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataContext;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.StatementWrapper;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.StringList;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.TypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.TypeInfoList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

public class HoneycombDatabaseMetaData extends BaseDatabaseMetaData {
    private static String footprint = "$Revision$";

    /**
     * Keys of schema.table pairs in upper case, built by buildKnownKey. A table request whose key
     * is in this set is always answered by TablesQueryResult, whatever the catalog mode.
     */
    Set<String> knownNames = null;
    HiveConnection connection;
    /**
     * Upper-cased function names from "show functions". It stays null until the first
     * prepareMetadata call, and loadFunctionNames reads the server only while it is null.
     */
    Set<String> functionNames = null;
    /**
     * Each code is used both as an index into EscapeFunctions.names and as the argument to the
     * translator's getFunctionNames in buildStringFunctionList.
     */
    static final int[] functionTypeCodes = { 2, 11, 32, 33, 34, 35, 36, 39, 52, 53, 54, 56, 60, 61, 63, 68 };
    /**
     * These two are static, so every constructor overwrites them and all instances see the entries
     * of the most recently built one. findTypeInfo uses the per-instance connBinaryType and
     * connDecimalType instead.
     */
    static TypeInfo binaryType;
    static TypeInfo decimalType;
    private TypeInfo connBinaryType;
    private TypeInfo connDecimalType;
    /**
     * Built once in the constructor. Its order matters, because findTypeInfo scans it front to
     * back and, for names with several entries, the position decides which entry is returned.
     */
    TypeInfoList typeInfoList;
    
    public HoneycombDatabaseMetaData(HiveConnection con) throws SQLException {
        connection = con;
        // This must be set before the two parseVersionPart calls below, which split this string. A
        // null server version would throw NullPointerException there.
        databaseProductVersion = con.serverVersion;
        databaseMajorVersion = parseVersionPart(0);
        databaseMinorVersion = parseVersionPart(1);
        
        knownNames = new HashSet<String>();
        
        // Parameters hard coded, some of them based on the flavour of Hive.
        supportsFullOuterJoins = Boolean.TRUE;
        schemaTerm = "Database";
        procedureTerm = "";
        catalogTerm = "";
        databaseProductName = con.serverProductName;
        readOnly = Boolean.FALSE;
        nullPlusNonNullIsNull = Boolean.TRUE;
        supportsUnionAll = Boolean.TRUE;
        nullsAreSortedAtStart = Boolean.FALSE;
        nullsAreSortedAtEnd = Boolean.FALSE;
        // The flag picks the null ordering and UNION support. When isImpala is set, nulls are
        // reported as sorted high and UNION as supported; otherwise nulls sort low and only UNION
        // ALL is reported.
        if (con.isImpala) {
            nullsAreSortedLow = Boolean.FALSE;
            nullsAreSortedHigh = Boolean.TRUE;
            supportsUnion = Boolean.TRUE;
        } else {
            nullsAreSortedLow = Boolean.TRUE;
            nullsAreSortedHigh = Boolean.FALSE;
            supportsUnion = Boolean.FALSE;
        }
        storesUpperCaseIdentifiers = Boolean.FALSE;
        storesLowerCaseIdentifiers = Boolean.TRUE;
        storesMixedCaseIdentifiers = Boolean.FALSE;
        storesUpperCaseQuotedIdentifiers = Boolean.FALSE;
        storesLowerCaseQuotedIdentifiers = Boolean.TRUE;
        storesMixedCaseQuotedIdentifiers = Boolean.FALSE;
        sqlKeywords =   "ARRAY,BIGINT,BINARY,BOOLEAN,BUCKET,BUCKETS,CLUSTER,CLUSTERED,COLLECTION,COLUMNS"
                + ",COMMENT,DATA,DATETIME,DELIMITED,DIRECTORY,DISTRIBUTE,EXPLAIN,EXTENDED,FIELDS,FORMAT"
                + ",FUNCTION,INPATH,INPUTFORMAT,ITEMS,KEYS,LIMIT,LINES,LOAD,LOCATION,MAP"
                + ",MSCK,OUT,OUTPUTFORMAT,OVERWRITE,PARTITION,PARTITIONED,PARTITIONS,REDUCE,REGEXP,RENAME"
                + ",REPLACE,RLIKE,ROW,SEQUENCEFILE,SERDE,SERDEPROPERTIES,SHOW,SORT,SORTED,STORED"
                + ",STRING,TABLES,TABLESAMPLE,TBLPROPERTIES,TERMINATED,TEXTFILE,TINYINT,TRANSFORM";
        // Only isImpala connections get a fixed string-function list. For the rest it stays null
        // until buildStringFunctionList replaces it with the functions the server actually has.
        if (con.isImpala) {
            stringFunctions =  "ASCII,CONCAT,INSERT,LCASE,LEFT,LENGTH,LOCATE,LOCATE_2,LTRIM,REPEAT"
                   + ",REPLACE,RIGHT,RTRIM,SPACE,SUBSTRING,UCASE";
        } else {
            stringFunctions = null;
        }
        // The version test passes when the major version is above 1 or the minor version is at
        // least 5. For example, 1.5 and 2.0 pass and 1.4 fails. Passing connections also report
        // ATAN2, SINH, TANH and DAYOFYEAR.
        if (con.isSpark && (con.versionMajor > 1 || con.versionMinor >= 5)) {
            numericFunctions = "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP"
                     + ",FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN"
                     + ",SIN,SINH,SQRT,TAN,TANH";
            timeDateFunctions = "CURDATE,CURRENT_DATE,CURTIME,CURRENT_TIME,CURRENT_TIMESTAMP,DAYOFMONTH,DAYOFYEAR,HOUR,MINUTE,MONTH"
                    + ",NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
        } else {
            numericFunctions = "ABS,ACOS,ASIN,ATAN,CEILING,COS,COT,DEGREES,EXP,FLOOR"
                     + ",LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN"
                     + ",SQRT,TAN";
            timeDateFunctions = "CURDATE,CURRENT_DATE,CURTIME,CURRENT_TIME,CURRENT_TIMESTAMP,DAYOFMONTH,HOUR,MINUTE,MONTH"
                    + ",NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
        }
        systemFunctions = "DATABASE,IFNULL";
        supportsAlterTableWithAddColumn = Boolean.TRUE;
        supportsAlterTableWithDropColumn = Boolean.FALSE;
        supportsColumnAliasing = Boolean.TRUE;
        supportsTableCorrelationNames = Boolean.TRUE;
        supportsDifferentTableCorrelationNames = Boolean.FALSE;
        supportsExpressionsInOrderBy = Boolean.TRUE;
        supportsOrderByUnrelated = Boolean.TRUE;
        supportsGroupBy = Boolean.TRUE;
        supportsGroupByUnrelated = Boolean.FALSE;
        supportsGroupByBeyondSelect = Boolean.TRUE;
        supportsLikeEscapeClause = Boolean.FALSE;
        supportsNonNullableColumns = Boolean.FALSE;
        supportsMinimumSQLGrammar = Boolean.TRUE;
        supportsCoreSQLGrammar = Boolean.FALSE;
        supportsExtendedSQLGrammar = Boolean.FALSE;
        supportsANSI92EntryLevelSQL = Boolean.TRUE;
        supportsANSI92IntermediateSQL = Boolean.FALSE;
        supportsIntegrityEnhancementFacility = Boolean.FALSE;
        supportsOuterJoins = Boolean.TRUE;
        supportsLimitedOuterJoins = Boolean.TRUE;
        supportsSchemasInDataManipulation = Boolean.TRUE;
        supportsSchemasInProcedureCalls = Boolean.FALSE;
        supportsSchemasInTableDefinitions = Boolean.TRUE;
        supportsSchemasInIndexDefinitions = Boolean.TRUE;
        supportsSchemasInPrivilegeDefinitions = Boolean.TRUE;
        catalogAtStart = Boolean.FALSE;
        supportsCatalogsInDataManipulation = Boolean.FALSE;
        supportsCatalogsInProcedureCalls = Boolean.FALSE;
        supportsCatalogsInTableDefinitions = Boolean.FALSE;
        supportsCatalogsInIndexDefinitions = Boolean.FALSE;
        supportsCatalogsInPrivilegeDefinitions = Boolean.FALSE;
        supportsPositionedDelete = Boolean.FALSE;
        supportsPositionedUpdate = Boolean.FALSE;
        supportsSelectForUpdate = Boolean.FALSE;
        supportsStoredProcedures = Boolean.FALSE;
        supportsSubqueriesInComparisons = Boolean.FALSE;
        supportsSubqueriesInExists = Boolean.FALSE;
        supportsSubqueriesInIns = Boolean.FALSE;
        supportsSubqueriesInQuantifieds = Boolean.FALSE;
        supportsCorrelatedSubqueries = Boolean.FALSE;
        supportsOpenCursorsAcrossCommit = Boolean.TRUE;
        supportsOpenCursorsAcrossRollback = Boolean.TRUE;
        supportsOpenStatementsAcrossCommit = Boolean.TRUE;
        supportsOpenStatementsAcrossRollback = Boolean.TRUE;
        dataDefinitionCausesTransactionCommit = Boolean.TRUE;
        dataDefinitionIgnoredInTransactions = Boolean.FALSE;
        // Under JDBC, a zero for these maximum values means no limit or an unknown limit.
        maxConnections = new Integer(0);
        maxStatements = new Integer(0);
        maxColumnsInGroupBy = new Integer(0);
        maxColumnsInOrderBy = new Integer(0);
        maxColumnsInSelect = new Integer(0);
        maxColumnsInTable = new Integer(0);
        maxTablesInSelect = new Integer(0);
        maxColumnsInIndex = new Integer(0);
        // maxRowSize is reported as Integer.MAX_VALUE rather than zero.
        maxRowSize = new Integer(Integer.MAX_VALUE);
        maxBinaryLiteralLength = new Integer(0);
        maxCharLiteralLength = new Integer(0);
        maxProcedureNameLength = new Integer(0);
        maxCursorNameLength = new Integer(18);
        maxColumnNameLength = new Integer(128);
        maxSchemaNameLength = new Integer(128);
        maxCatalogNameLength = new Integer(0);
        maxTableNameLength = new Integer(128);
        maxUserNameLength = new Integer(128);
        maxStatementLength = new Integer(0);
        maxIndexLength = new Integer(0);
        // Backquote is the identifier quote. createMetadataResult reads its first character to
        // strip quotes from incoming arguments.
        identifierQuoteString = "`";
        procedureTerm = "";
        catalogSeparator = "";
        searchStringEscape = "\\";
        extraNameCharacters = "";
        // Transactions are reported only when the connection's transactionMode equals 1. The
        // multiple-transactions flag simply mirrors that result.
        supportsTransactions = Boolean.valueOf(con.transactionMode == 1);
        supportsMultipleTransactions = supportsTransactions;
        supportsTypeForwardOnly = Boolean.TRUE;
        ownUpdatesVisibleForwardOnly = Boolean.FALSE;
        ownDeletesVisibleForwardOnly = Boolean.FALSE;
        ownInsertsVisibleForwardOnly = Boolean.FALSE;
        othersUpdatesVisibleForwardOnly = Boolean.FALSE;
        othersDeletesVisibleForwardOnly = Boolean.FALSE;
        othersInsertsVisibleForwardOnly = Boolean.FALSE;
        updatesDetectedForwardOnly = Boolean.FALSE;
        deletesDetectedForwardOnly = Boolean.FALSE;
        insertsDetectedForwardOnly = Boolean.FALSE;
        supportsTypeScrollInsensitive = Boolean.FALSE;
        ownUpdatesVisibleScrollInsensitive = Boolean.FALSE;
        ownDeletesVisibleScrollInsensitive = Boolean.FALSE;
        ownInsertsVisibleScrollInsensitive = Boolean.FALSE;
        othersUpdatesVisibleScrollInsensitive = Boolean.FALSE;
        othersDeletesVisibleScrollInsensitive = Boolean.FALSE;
        othersInsertsVisibleScrollInsensitive = Boolean.FALSE;
        updatesDetectedScrollInsensitive = Boolean.FALSE;
        deletesDetectedScrollInsensitive = Boolean.FALSE;
        insertsDetectedScrollInsensitive = Boolean.FALSE;
        supportsTypeScrollSensitive = Boolean.FALSE;
        ownUpdatesVisibleScrollSensitive = Boolean.FALSE;
        ownDeletesVisibleScrollSensitive = Boolean.FALSE;
        ownInsertsVisibleScrollSensitive = Boolean.FALSE;
        othersUpdatesVisibleScrollSensitive = Boolean.FALSE;
        othersDeletesVisibleScrollSensitive = Boolean.FALSE;
        othersInsertsVisibleScrollSensitive = Boolean.FALSE;
        updatesDetectedScrollSensitive = Boolean.FALSE;
        deletesDetectedScrollSensitive = Boolean.FALSE;
        insertsDetectedScrollSensitive = Boolean.FALSE;
        usesLocalFiles = Boolean.FALSE;
        usesLocalFilePerTable = Boolean.FALSE;
        supportsOuterJoinEscape = Boolean.FALSE;
        doesMaxRowSizeIncludeBlobs = Boolean.TRUE;
        supportsConvert = Boolean.TRUE;
        supportsIsolationNone = Boolean.FALSE;
        // Read-uncommitted is reported as supported only when it is the connection's current
        // isolation level. The default isolation is that same current level, read again on the
        // next line.
        supportsIsolationReadUncommitted = Boolean.valueOf(con.getTransactionIsolation() == Connection.TRANSACTION_READ_UNCOMMITTED);
        supportsIsolationReadCommitted = Boolean.FALSE;
        supportsIsolationRepeatableRead = Boolean.FALSE;
        defaultTransactionIsolation = Integer.valueOf(con.getTransactionIsolation());
        allProceduresAreCallable = Boolean.FALSE;
        allTablesAreSelectable = Boolean.FALSE;
        supportsMixedCaseIdentifiers = Boolean.FALSE;
        supportsMixedCaseQuotedIdentifiers = Boolean.FALSE;
        supportsMultipleResultSets = Boolean.FALSE;
        supportsIsolationSerializable = Boolean.FALSE;
        supportsDataDefinitionAndDataManipulationTransactions = Boolean.TRUE;
        supportsSavepoints = Boolean.FALSE;
        supportsBatchUpdates = Boolean.TRUE;
        supportsNamedParameters = Boolean.FALSE;
        supportsMultipleOpenResults = Boolean.FALSE;
        supportsGetGeneratedKeys = Boolean.FALSE;
        columnNameColumnSize = 64;
        catalogNameColumnSize = 64;
        schemaNameColumnSize = 64;
        tableNameColumnSize = 64;
        procedureNameColumnSize = 64;
        remarksColumnSize = -1;
        columnDefaultColumnSize = -1;
        typeNameColumnSize = -1;
        // Type entries are added in a fixed order, some of them only under a connection flag.
        // Entries built but left out of the list can still be returned by findTypeInfo.
        typeInfoList = new TypeInfoList();
        // These values follow the java.sql.DatabaseMetaData constants. Nullable 1 means the type
        // accepts nulls. Searchable 2 allows every WHERE predicate except LIKE, and 3 allows all
        // of them.
        Short ZERO = new Short((short) 0);
        Short ONE = new Short((short) 1);
        Short TWO = new Short((short) 2);
        Short THREE = new Short((short) 3);
        Integer ten = new Integer(10);
        
        TypeInfo ti = new TypeInfo();
        ti.typeName = "boolean";
        ti.dataType = new Short((short) Types.BOOLEAN);
        ti.precision = new Integer(1);
        ti.nullable = ONE;
        ti.caseSensitive = Boolean.FALSE;
        ti.searchable = TWO;
        ti.fixedPrecScale = Boolean.FALSE;
        ti.localTypeName = ti.typeName;
        ti.minimumScale = null;
        ti.maximumScale = null;
        ti.numPrecRadix = ten;
        typeInfoList.add(ti);
        
        ti = new TypeInfo();
        ti.typeName = "tinyint";
        ti.dataType = new Short((short) Types.TINYINT);
        ti.precision = new Integer(3);
        // The literal suffixes Y for tinyint, L for bigint and S for smallint are appended after a
        // numeric literal. bigint gets no suffix when isImpala is set.
        ti.literalSuffix = "Y";
        ti.nullable = ONE;
        ti.caseSensitive = Boolean.FALSE;
        ti.searchable = THREE;
        ti.unsignedAttribute = Boolean.FALSE;
        ti.fixedPrecScale = Boolean.FALSE;
        ti.autoIncrement = Boolean.FALSE;
        ti.localTypeName = "tinyint";
        ti.minimumScale = ZERO;
        ti.maximumScale = ZERO;
        ti.numPrecRadix = ten;
        typeInfoList.add(ti);
        
        ti = new TypeInfo();
        ti.typeName = "bigint";
        ti.dataType = new Short((short) Types.BIGINT);
        ti.precision = new Integer(19);
        ti.literalSuffix = con.isImpala ? null : "L";
        ti.nullable = ONE;
        ti.caseSensitive = Boolean.FALSE;
        ti.searchable = THREE;
        ti.unsignedAttribute = Boolean.FALSE;
        ti.fixedPrecScale = Boolean.FALSE;
        ti.autoIncrement = Boolean.FALSE;
        ti.localTypeName = "bigint";
        ti.minimumScale = ZERO;
        ti.maximumScale = ZERO;
        ti.numPrecRadix = ten;
        typeInfoList.add(ti);
        
        // Always built and kept in an instance field so findTypeInfo can return it. It is listed in
        // getTypeInfo only when supportsProtocolV6 is set.
        TypeInfo tiBinary = new TypeInfo();
        tiBinary.typeName = "binary";
        // The binary SQL type and its precision come from the connection rather than a fixed
        // java.sql.Types value.
        tiBinary.dataType = (short) con.binaryDescribeSqlType;
        tiBinary.precision = con.getMaxBinarySize();
        tiBinary.nullable = ONE;
        tiBinary.caseSensitive = Boolean.FALSE;
        tiBinary.searchable = TWO;
        tiBinary.fixedPrecScale = Boolean.FALSE;
        tiBinary.localTypeName = "binary";
        // The binary entry is stored in the static field and the instance field even when it is
        // not added to the list.
        binaryType = tiBinary;
        connBinaryType = tiBinary;
        if (con.supportsProtocolV6) typeInfoList.add(tiBinary);
        
        TypeInfo tiDecimal = new TypeInfo();
        tiDecimal.typeName = "decimal";
        tiDecimal.dataType = new Short((short) Types.DECIMAL);
        tiDecimal.precision = new Integer(38);
        tiDecimal.nullable = ONE;
        tiDecimal.caseSensitive = Boolean.FALSE;
        tiDecimal.searchable = THREE;
        tiDecimal.unsignedAttribute = Boolean.FALSE;
        tiDecimal.fixedPrecScale = Boolean.FALSE;
        tiDecimal.autoIncrement = Boolean.FALSE;
        tiDecimal.localTypeName = "decimal";
        tiDecimal.numPrecRadix = ten;
        tiDecimal.minimumScale = ZERO;
        tiDecimal.maximumScale = new Short((short) 38);
        decimalType = tiDecimal;
        connDecimalType = tiDecimal;
        
        // One size value is shared by both "string" entries below, so their precisions always
        // match.
        Integer maxStringSize = con.getMaxStringSize();
        
        TypeInfo tiString = new TypeInfo();
        tiString.typeName = "string";
        tiString.dataType = (short) con.stringDescribeSqlType;
        tiString.precision = maxStringSize;
        tiString.literalPrefix = "'";
        tiString.literalSuffix = "'";
        tiString.nullable = ONE;
        tiString.caseSensitive = Boolean.TRUE;
        tiString.searchable = THREE;
        tiString.fixedPrecScale = Boolean.FALSE;
        tiString.localTypeName = "string";
        typeInfoList.add(tiString);
        
        // This second entry is also named "string" but is typed CHAR. findTypeInfo returns it for
        // "string" only when the first entry's SQL type is also CHAR, because a CHAR match does
        // not end that scan.
        TypeInfo tiVarchar = new TypeInfo();
        tiVarchar.typeName = "string";
        tiVarchar.dataType = new Short((short) Types.CHAR);
        tiVarchar.precision = maxStringSize;
        tiVarchar.literalPrefix = "'";
        tiVarchar.literalSuffix = "'";
        tiVarchar.nullable = ONE;
        tiVarchar.caseSensitive = Boolean.TRUE;
        tiVarchar.searchable = THREE;
        tiVarchar.fixedPrecScale = Boolean.FALSE;
        tiVarchar.localTypeName = "string";
        typeInfoList.add(tiVarchar);

        ti = new TypeInfo();
        ti.typeName = "int";
        ti.dataType = new Short((short) Types.INTEGER);
        ti.precision = ten;
        ti.nullable = ONE;
        ti.caseSensitive = Boolean.FALSE;
        ti.searchable = THREE;
        ti.unsignedAttribute = Boolean.FALSE;
        ti.fixedPrecScale = Boolean.FALSE;
        ti.autoIncrement = Boolean.FALSE;
        ti.localTypeName = "int";
        ti.minimumScale = ZERO;
        ti.maximumScale = ZERO;
        ti.numPrecRadix = ten;
        typeInfoList.add(ti);
        
        ti = new TypeInfo();
        ti.typeName = "smallint";
        ti.dataType = new Short((short) Types.SMALLINT);
        ti.literalSuffix = "S";
        ti.precision = new Integer(5);
        ti.nullable = ONE;
        ti.caseSensitive = Boolean.FALSE;
        ti.searchable = THREE;
        ti.unsignedAttribute = Boolean.FALSE;
        ti.fixedPrecScale = Boolean.FALSE;
        ti.autoIncrement = Boolean.FALSE;
        ti.localTypeName = "smallint";
        ti.minimumScale = ZERO;
        ti.maximumScale = ZERO;
        ti.numPrecRadix = ten;
        typeInfoList.add(ti);

        ti = new TypeInfo();
        ti.typeName = "float";
        ti.dataType = new Short((short) Types.REAL);
        ti.precision = new Integer(7);
        ti.nullable = ONE;
        ti.caseSensitive = Boolean.FALSE;
        ti.searchable = THREE;
        ti.unsignedAttribute = Boolean.FALSE;
        ti.fixedPrecScale = Boolean.FALSE;
        ti.autoIncrement = Boolean.FALSE;
        ti.localTypeName = "float";
        ti.minimumScale = null;
        ti.maximumScale = null;
        ti.numPrecRadix = ten;
        typeInfoList.add(ti);

        ti = new TypeInfo();
        ti.typeName = "double";
        ti.dataType = new Short((short) Types.DOUBLE);
        ti.precision = new Integer(15);
        ti.nullable = ONE;
        ti.caseSensitive = Boolean.FALSE;
        ti.searchable = THREE;
        ti.unsignedAttribute = Boolean.FALSE;
        ti.fixedPrecScale = Boolean.FALSE;
        ti.autoIncrement = Boolean.FALSE;
        ti.localTypeName = "double";
        ti.minimumScale = null;
        ti.maximumScale = null;
        ti.numPrecRadix = ten;
        typeInfoList.add(ti);

        // Complex types (array, and map, struct and union when present) are reported as
        // LONGVARCHAR with unbounded precision and quoted literals.
        ti = new TypeInfo();
        ti.typeName = "array";
        ti.dataType = new Short((short) Types.LONGVARCHAR);
        ti.precision = new Integer(Integer.MAX_VALUE);
        ti.literalPrefix = "'";
        ti.literalSuffix = "'";
        ti.nullable = ONE;
        ti.caseSensitive = Boolean.TRUE;
        ti.searchable = THREE;
        ti.fixedPrecScale = Boolean.FALSE;
        ti.localTypeName = "array";
        typeInfoList.add(ti);

        // map and struct are listed only for connections without isImpala. union is further
        // excluded when isSpark is set.
        if (!con.isImpala) {
            ti = new TypeInfo();
            ti.typeName = "map";
            ti.dataType = new Short((short) Types.LONGVARCHAR);
            ti.precision = new Integer(Integer.MAX_VALUE);
            ti.literalPrefix = "'";
            ti.literalSuffix = "'";
            ti.nullable = ONE;
            ti.caseSensitive = Boolean.TRUE;
            ti.searchable = THREE;
            ti.fixedPrecScale = Boolean.FALSE;
            ti.localTypeName = "map";
            typeInfoList.add(ti);
            
            ti = new TypeInfo();
            ti.typeName = "struct";
            ti.dataType = new Short((short) Types.LONGVARCHAR);
            ti.precision = new Integer(Integer.MAX_VALUE);
            ti.literalPrefix = "'";
            ti.literalSuffix = "'";
            ti.nullable = ONE;
            ti.caseSensitive = Boolean.TRUE;
            ti.searchable = THREE;
            ti.fixedPrecScale = Boolean.FALSE;
            ti.localTypeName = "struct";
            typeInfoList.add(ti);
    
            if (!con.isSpark) {
                ti = new TypeInfo();
                ti.typeName = "union";
                ti.dataType = new Short((short) Types.LONGVARCHAR);
                ti.precision = new Integer(Integer.MAX_VALUE);
                ti.literalPrefix = "'";
                ti.literalSuffix = "'";
                ti.nullable = ONE;
                ti.caseSensitive = Boolean.TRUE;
                ti.searchable = THREE;
                ti.fixedPrecScale = Boolean.FALSE;
                ti.localTypeName = "union";
                typeInfoList.add(ti);
            }
        }

        // The timestamp entry is skipped for one protocol ordinal. findTypeInfo then answers
        // "timestamp" with its generic CHAR fallback.
        if (con.protocolVersion.ordinal() != 7) {
            ti = new TypeInfo();
            ti.typeName = "timestamp";
            ti.dataType = new Short((short) Types.TIMESTAMP);
            ti.literalPrefix = "{ts '";
            ti.literalSuffix = "'}";
            ti.nullable = ONE;
            ti.caseSensitive = Boolean.FALSE;
            ti.searchable = THREE;
            ti.fixedPrecScale = Boolean.FALSE;
            ti.localTypeName = "timestamp";
            ti.minimumScale = ZERO;
            // In both branches the precision is the maximum scale plus 20 (26 = 6 + 20, 29 = 9 +
            // 20), so only the fractional digits differ. The branch uses the same version test as
            // the function lists above.
            if (con.isSpark && (con.versionMajor > 1 || con.versionMinor >= 5)) {
                ti.precision = new Integer(26);
                ti.maximumScale = new Short((short) 6);
            } else {
                ti.precision = new Integer(29);
                ti.maximumScale = new Short((short) 9);
            }            
            typeInfoList.add(ti);
        }

        // findTypeInfo checks the same supportsSessionHandle flag before mapping varchar(n) to
        // "varchar", so this condition and that mapping must change together.
        if (con.supportsSessionHandle) {
            ti = new TypeInfo();
            ti.typeName = "varchar";
            ti.dataType = new Short((short) Types.VARCHAR);
            ti.precision = new Integer(65535);
            ti.literalPrefix = "'";
            ti.literalSuffix = "'";
            ti.createParams = "length";
            ti.nullable = ONE;
            ti.caseSensitive = Boolean.TRUE;
            ti.searchable = THREE;
            ti.fixedPrecScale = Boolean.FALSE;
            ti.localTypeName = "varchar";
            typeInfoList.add(ti);
        }
        
        // findTypeInfo checks the same supportsRowSetLimit flag before mapping char(n) to "char".
        // Without it, char names fall back to the "string" entries.
        if (con.supportsRowSetLimit) {
            ti = new TypeInfo();
            ti.typeName = "char";
            ti.dataType = new Short((short) Types.CHAR);
            ti.precision = new Integer(255);
            ti.literalPrefix = "'";
            ti.literalSuffix = "'";
            ti.createParams = "length";
            ti.nullable = ONE;
            ti.caseSensitive = Boolean.TRUE;
            ti.searchable = THREE;
            ti.fixedPrecScale = Boolean.FALSE;
            ti.localTypeName = "char";
            typeInfoList.add(ti);
        }

        if (con.supportsAsyncMetadata) {
            ti = new TypeInfo();
            ti.typeName = "date";
            ti.dataType = new Short((short) Types.DATE);
            ti.precision = new Integer(10);
            ti.literalPrefix = "{d '";
            ti.literalSuffix = "'}";
            ti.nullable = ONE;
            ti.caseSensitive = Boolean.FALSE;
            ti.searchable = THREE;
            ti.fixedPrecScale = Boolean.TRUE;
            ti.localTypeName = "date";
            typeInfoList.add(ti);
        }

        // The decimal entry is listed only under this flag. findTypeInfo still returns it for any
        // decimal name through connDecimalType.
        if (con.supportsFetchOrientation)
            typeInfoList.add(tiDecimal);           
    }
    
    /**
     * Always returns the three names SYSTEM TABLE, TABLE and VIEW, in that order.
     */
    @Override
    protected StringList createTableTypes() throws SQLException {
        StringList tts = new StringList();
        tts.add("SYSTEM TABLE");
        tts.add("TABLE");
        tts.add("VIEW");
        return tts;
    }

    @Override
    protected TypeInfoList getTypeInfoList(MetadataContext dmd) throws SQLException {
        return typeInfoList;
    }
    
    /**
     * Normalises a server type name, then looks it up by localTypeName. typeName must be non-null,
     * since startsWith is called on it right away. Parameterised names keep only their base word:
     * "decimal(10,2)" becomes "decimal", and "varchar(20)" becomes "varchar" or "string" depending
     * on connection flags. A name with no entry, such as "interval", gets a new CHAR entry with
     * that name and unbounded precision.
     */
    TypeInfo findTypeInfo(String typeName) {
        TypeInfo tiText = null;
        int maxIt = typeInfoList.size();
        // The varchar test comes before char, and the two prefixes never overlap, so "varchar(20)"
        // is handled only here.
        if (typeName.startsWith("varchar")) {
            if (connection.supportsSessionHandle) typeName = "varchar";
            else typeName = "string";
        } else if (typeName.startsWith("char")) {
            if (connection.supportsRowSetLimit) typeName = "char";
            else typeName = "string";
        } else if (typeName.startsWith("decimal")) {
            typeName = "decimal";
        } else if (typeName.startsWith("array")) {
            typeName = "array";
        } else if (typeName.startsWith("map")) {
            typeName = "map";
        } else if (typeName.startsWith("struct")) {
            typeName = "struct";
        } else if (typeName.startsWith("union")) {
            typeName = "union";
        }
        // Impala connections take the first entry whose name matches. Other connections take the
        // first match not typed CHAR; if every match is CHAR, the last such match is kept. For
        // example, "char" finds the single CHAR entry, keeps it, and the scan runs to the end.
        for (int it = 0; it < maxIt; it++) {
            TypeInfo ti = typeInfoList.get(it);
            if (typeName.equals(ti.localTypeName)) {
                if (connection.isImpala) {
                    tiText = ti;
                    break;
                }
                if (Types.CHAR != ti.dataType.shortValue()) {
                    tiText = ti;
                    break;
                } else tiText = ti;
            }
        }
        // The binary and decimal checks come after the scan and override its result. This is how
        // "binary" and "decimal" resolve even when those entries were left out of typeInfoList.
        if (typeName.equals(connBinaryType.localTypeName)) {
            tiText = connBinaryType;
        } else if (typeName.equals(connDecimalType.localTypeName)) {
            tiText = connDecimalType;
        } else if (tiText == null) {
            // Note: two levels of fallbacks here.
            tiText = new TypeInfo();
            tiText.typeName = typeName;
            tiText.dataType = new Short((short) Types.CHAR);
            tiText.precision = new Integer(Integer.MAX_VALUE);
            tiText.literalPrefix = "'";
            tiText.literalSuffix = "'";
            tiText.nullable = new Short((short) 1);
            tiText.caseSensitive = Boolean.TRUE;
            tiText.searchable = new Short((short) 3);
            tiText.fixedPrecScale = Boolean.FALSE;
            tiText.localTypeName = typeName;
        }
        return tiText;
    }

    @Override
    public void prepareMetadata(int i) throws SQLException {
        loadFunctionNames();
        switch(i) {
            case 23:
                buildStringFunctionList();
                break;
        }
    }
    
    /**
     * Runs "show functions" once per instance on the underlying JDBC connection. It upper-cases
     * column 1 of each row into functionNames, so "concat" is stored as "CONCAT". Later calls see
     * a non-null set and return without any query.
     */
    private void loadFunctionNames() throws SQLException {
        Statement stmt = null;
        ResultSet rset = null;
        try {
            if (functionNames == null) {
                functionNames = new HashSet<String>();
                stmt = connection.connection.createStatement();
                boolean validRS = stmt.execute("show functions");
                // execute returns false when the statement produced no result set. In that case
                // the loop never runs and the set stays empty.
                if (validRS) {
                    rset = stmt.getResultSet();
                    validRS = rset.next();
                }
                while (validRS) {
                    String func = rset.getString(1);
                    func = func.toUpperCase();
                    functionNames.add(func);
                    validRS = rset.next();
                }
            }
        } finally {
            // The finally block closes the result set first, then the statement, and skips any
            // that was never opened or is already closed.
            if (rset != null && !rset.isClosed()) rset.close();
            if (stmt != null && !stmt.isClosed()) stmt.close();
        }
    }
    
    // Keeps only the escape functions whose server functions all exist.
    private void buildStringFunctionList() throws SQLException {
        // Builds the list in functionTypeCodes order. A code is included only when every name the
        // translator gives for it is in the upper-cased cache. Because contains is case-sensitive,
        // a lower-case translator name never matches. A code whose name list is empty is always
        // included. The result replaces the constructor's value, including the fixed isImpala
        // list.
        if (functionNames == null) return;
        
        // The cast assumes createFunctionTranslator returns a HiveFunctionTranslator. Any other
        // type throws ClassCastException.
        HiveFunctionTranslator trans = (HiveFunctionTranslator) connection.createFunctionTranslator();
        StringBuilder functionList = new StringBuilder();
        boolean firstTime = true;
        for (int i : functionTypeCodes) {
            boolean okayToInclude = true;
            for (String name : trans.getFunctionNames(i)) {
                if (!functionNames.contains(name)) {
                    okayToInclude = false;
                    break;
                }
            }
            
            if (okayToInclude) {
                // The comma is written only before the second and later entries. The result looks
                // like "A,B,C", or "" when nothing qualifies.
                if (firstTime == false) functionList.append(',');
                functionList.append(EscapeFunctions.names[i]);
                firstTime = false;
            }
        }
        stringFunctions = functionList.toString();
    }

    @Override
    protected String getMetadataQuery(int type, MetadataArgs args, MetadataContext dmd) throws SQLException {
        return null;
    }
    
    @Override
    public boolean supportsConvert(int from, int to) throws SQLException {
        return false;
    }

    @Override
    protected MetadataResult createMetadataResult(int type, MetadataArgs args, MetadataContext dmd, ColumnCollection cols) throws SQLException {
        // This cast runs before any code is checked, even for codes that then throw or return
        // empty. It requires connection.statement to be a StatementWrapper whose inner statement
        // is a HoneycombStatement.
        HoneycombStatement stmt = (HoneycombStatement)((StatementWrapper) connection.statement).getInnerStatement();
        boolean pluginMode;
        boolean bCatalogDefault = false;

        // First, remove identifier quotes from the arguments
        if (null != args) {
            // The strip is written back into args, so callers and the result objects see the bare
            // name. "`sales`" becomes "sales". Names of one or two characters, such as "``", are
            // left as they are, and so is a name quoted on only one side.
            char quote = identifierQuoteString.charAt(0);
            int maxIt = args.getArgCount();
            for (int it = 0; it < maxIt; it++) {
                Object val = args.getArg(it);
                
                if (val instanceof String) {
                    String name = (String) val;
                    if (null != name && name.length() > 2) {
                        if (quote == name.charAt(0) && quote == name.charAt(name.length() - 1)) {
                            args.setArg(it, name.substring(1, name.length() - 1));
                        }
                    }
                }
            }
        }

        if (15 == type) {
            return new ColumnsMetadataResult(stmt, args);
        } else if (1 == type) {
            // Catalog listing uses CatalogsResult without a statement in MIXED and NATIVE modes.
            // Every other mode runs CatalogsQueryResult on the statement.
            switch (connection.catalogMode) {
                case MIXED:
                case NATIVE:
                    pluginMode = true;
                    break;
                default:
                    pluginMode = false;
                    break;
            }
            if (pluginMode) {
                return new CatalogsResult(args);
            } else {
                return new CatalogsQueryResult(stmt, args);
            }
        } else if (2 == type) {
            // A schema.table key already recorded through addKnownName forces the query-based
            // result before the catalog mode is consulted.
            if (hasKnownName(args)) return new TablesQueryResult(stmt, args);
            // NATIVE uses TablesResult. QUERY uses TablesQueryResult. Any other mode also uses
            // TablesResult but with the catalog-default flag set.
            switch (connection.catalogMode) {
                case NATIVE:
                    pluginMode = true;
                    break;
                case QUERY:
                    pluginMode = false;
                    break;
                default:
                    pluginMode = true;
                    bCatalogDefault = true;
                    break;
            }
            if (pluginMode) {
                return new TablesResult(args, bCatalogDefault);
            } else {
                return new TablesQueryResult(stmt, args);
            }
        } else if (13 == type) {
            return new PrimaryKeysResult(stmt, args);
        } else if (3 == type) {
            return new SchemasResult(stmt, args);
        } else if (23 == type) {
            String [] verProp = { "getFunctions()" };
            throw connection.exceptions.createException(6003, verProp);
        } else if (24 == type) {
            String [] verProp = { "getFunctionColumns()" };
            throw connection.exceptions.createException(6003, verProp);
        } else if (5 == type) {
            String [] verProp = { "getProcedures()" };
            throw connection.exceptions.createException(6003, verProp);
        } else if (6 == type) {
            String [] verProp = { "getProcedureColumns()" };
            throw connection.exceptions.createException(6003, verProp);
        } else if (16 == type) {
            String [] verProp = { "getTablePrivileges()" };
            throw connection.exceptions.createException(6003, verProp);
        } else if (9 == type) {
            String [] verProp = { "getColumnPrivileges()" };
            throw connection.exceptions.createException(6003, verProp);
        } else if (7 == type) {
            String [] verProp = { "getBestRowIdentifier()" };
            throw connection.exceptions.createException(6003, verProp);
        } else if (18 == type) {
            String [] verProp = { "getVersionColumns()" };
            throw connection.exceptions.createException(6003, verProp);
        }
        return new EmptyMetadataResult();
    }

    /**
     * Records the schema.table key of these arguments so that later table requests with the same
     * key go through TablesQueryResult. Adding a key that is already present changes nothing.
     */
    void addKnownName(MetadataArgs p) {
        String key = buildKnownKey(p);
        if (!knownNames.contains(key)) knownNames.add(key);
    }
    
    private boolean hasKnownName(MetadataArgs p) {
        String key = buildKnownKey(p);
        return knownNames.contains(key);
    }
    
    /**
     * Uses arguments 2 and 3, upper-cased and joined by a dot. Schema "Sales" and table "Orders"
     * give "SALES.ORDERS", and a null schema gives ".ORDERS". Matching therefore ignores case, and
     * a null argument counts the same as an empty one.
     */
    private String buildKnownKey(MetadataArgs p) {
        Object val = p.getArg(2);
        Object table = p.getArg(3);
        StringBuilder key = new StringBuilder();
        if (val != null) key.append(val.toString().toUpperCase());
        key.append('.');
        if (table != null) key.append(table.toString().toUpperCase());
        return key.toString();
    }
    
    @Override
    protected boolean handlesMetadataLocally() {
        return true;
    }

    /**
     * Splits the product version on literal dots and parses part i. "3.1.2" gives 3 for part 0 and
     * 1 for part 1. A missing part gives 0, and so does a non-numeric one: "2.x" gives 0 for part
     * 1.
     */
    private int parseVersionPart(int i) {
        int ver = 0;
        try {
            String[] verParts = databaseProductVersion.split("[.]");
            if (verParts != null && i < verParts.length) {
                ver = Integer.parseInt(verParts[i]);
            }
        } catch (NumberFormatException ignore) {}
        return ver;
    }
}
