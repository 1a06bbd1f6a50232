package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.PropertiesLoader;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The database metadata of a connection. The driver's version is the "version" entry (major.minor)
 * of the product's properties file, e.g. jdbc/db2/db2.properties; the server's names and version
 * come from the product's ClientContext. The catalog methods query the server's SYSCAT views (Db2
 * for Linux, UNIX and Windows) with the patterns as parameters; Db2 has schemas but no catalogs.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData {
  public BaseConnection connection;
  public MetaDataContext context;

  /** The java.sql.Types code of a SYSCAT type name (TYPENAME) with its CODEPAGE (0: FOR BIT DATA). */
  private static final String DATA_TYPE = "CASE %1$s WHEN 'SMALLINT' THEN 5 WHEN 'INTEGER' THEN 4 WHEN 'BIGINT' THEN -5"
      + " WHEN 'DECIMAL' THEN 3 WHEN 'DECFLOAT' THEN 3 WHEN 'REAL' THEN 7 WHEN 'DOUBLE' THEN 8"
      + " WHEN 'CHARACTER' THEN CASE WHEN %2$s = 0 THEN -2 ELSE 1 END WHEN 'VARCHAR' THEN CASE WHEN %2$s = 0 THEN -3 ELSE 12 END"
      + " WHEN 'LONG VARCHAR' THEN CASE WHEN %2$s = 0 THEN -4 ELSE -1 END WHEN 'GRAPHIC' THEN 1 WHEN 'VARGRAPHIC' THEN 12"
      + " WHEN 'LONG VARGRAPHIC' THEN -1 WHEN 'CLOB' THEN 2005 WHEN 'DBCLOB' THEN 2005 WHEN 'BLOB' THEN 2004"
      + " WHEN 'DATE' THEN 91 WHEN 'TIME' THEN 92 WHEN 'TIMESTAMP' THEN 93 WHEN 'XML' THEN 2009 WHEN 'BOOLEAN' THEN 16"
      + " WHEN 'BINARY' THEN -2 WHEN 'VARBINARY' THEN -3 ELSE 1111 END";

  /** Made by name for the reflective creator; initMetaData sets it up. */
  public BaseDatabaseMetaData() {
  }

  public BaseDatabaseMetaData(BaseConnection connection, MetaDataContext context) {
    initMetaData(connection, context);
  }

  public void initMetaData(BaseConnection connection, MetaDataContext context) {
    this.connection = connection;
    this.context = context;
  }

  private int versionPart(int index) {
    String product = connection.productId.toLowerCase();
    Properties build;
    try {
      build = new PropertiesLoader(BaseDatabaseMetaData.class,
          "/com/zalmeto/aperturedatastudio/jdbc/" + product + "/" + product + ".properties").load();
    } catch (IOException e) {
      build = new Properties();
    }
    String[] parts = build.getProperty("version", "0.0").split("\\.");
    return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
  }

  @Override
  public int getDriverMajorVersion() {
    return versionPart(0);
  }

  @Override
  public int getDriverMinorVersion() {
    return versionPart(1);
  }

  /** Runs a catalog query with its parameters; the result closes its statement when it is closed. */
  private ResultSet query(String sql, Object... params) throws SQLException {
    PreparedStatement ps = connection.prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++)
        ps.setObject(i + 1, params[i]);
      ps.closeOnCompletion();
      return ps.executeQuery();
    } catch (SQLException | RuntimeException e) {
      try {
        ps.close();
      } catch (SQLException suppressed) {
        e.addSuppressed(suppressed);
      }
      throw e;
    }
  }

  /** A JDBC pattern for LIKE: null matches all. */
  private static String like(String pattern) {
    return pattern == null ? "%" : pattern;
  }

  /** An exact name for LIKE ... ESCAPE '\': null matches all; its wildcards match only themselves. */
  private static String exact(String name) {
    return name == null ? "%" : name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }

  private static String dataType(String typeName, String codePage) {
    return String.format(DATA_TYPE, typeName, codePage);
  }

  @Override
  public ResultSet getSchemas() throws SQLException {
    return getSchemas(null, null);
  }

  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    return query("SELECT RTRIM(SCHEMANAME) AS TABLE_SCHEM, CAST(NULL AS VARCHAR(128)) AS TABLE_CATALOG"
        + " FROM SYSCAT.SCHEMATA WHERE SCHEMANAME LIKE ? ESCAPE '\\' ORDER BY 1", like(schemaPattern));
  }

  @Override
  public ResultSet getCatalogs() throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS TABLE_CAT FROM SYSIBM.SYSDUMMY1 WHERE 1 = 0");
  }

  @Override
  public ResultSet getTableTypes() throws SQLException {
    return query("SELECT TABLE_TYPE FROM (VALUES 'ALIAS', 'GLOBAL TEMPORARY', 'MATERIALIZED QUERY TABLE',"
        + " 'NICKNAME', 'SYSTEM TABLE', 'TABLE', 'VIEW') AS T(TABLE_TYPE) ORDER BY 1");
  }

  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
    StringBuilder sql = new StringBuilder("SELECT * FROM (SELECT CAST(NULL AS VARCHAR(128)) AS TABLE_CAT,"
        + " RTRIM(TABSCHEMA) AS TABLE_SCHEM, TABNAME AS TABLE_NAME, CASE WHEN TABSCHEMA LIKE 'SYS%' AND TYPE = 'T'"
        + " THEN 'SYSTEM TABLE' ELSE CASE TYPE WHEN 'T' THEN 'TABLE' WHEN 'V' THEN 'VIEW' WHEN 'A' THEN 'ALIAS'"
        + " WHEN 'S' THEN 'MATERIALIZED QUERY TABLE' WHEN 'G' THEN 'GLOBAL TEMPORARY' WHEN 'N' THEN 'NICKNAME'"
        + " ELSE 'TABLE' END END AS TABLE_TYPE, REMARKS, CAST(NULL AS VARCHAR(128)) AS TYPE_CAT,"
        + " CAST(NULL AS VARCHAR(128)) AS TYPE_SCHEM, CAST(NULL AS VARCHAR(128)) AS TYPE_NAME,"
        + " CAST(NULL AS VARCHAR(128)) AS SELF_REFERENCING_COL_NAME, CAST(NULL AS VARCHAR(128)) AS REF_GENERATION"
        + " FROM SYSCAT.TABLES WHERE TABSCHEMA LIKE ? ESCAPE '\\' AND TABNAME LIKE ? ESCAPE '\\') AS T");
    Object[] params = new Object[2 + (types == null ? 0 : types.length)];
    params[0] = like(schemaPattern);
    params[1] = like(tablePattern);
    if (types != null && types.length > 0) {
      sql.append(" WHERE TABLE_TYPE IN (");
      for (int i = 0; i < types.length; i++) {
        sql.append(i == 0 ? "?" : ", ?");
        params[2 + i] = types[i];
      }
      sql.append(')');
    }
    sql.append(" ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME");
    return query(sql.toString(), params);
  }

  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
      throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS TABLE_CAT, RTRIM(TABSCHEMA) AS TABLE_SCHEM, TABNAME AS TABLE_NAME,"
        + " COLNAME AS COLUMN_NAME, " + dataType("TYPENAME", "CODEPAGE") + " AS DATA_TYPE, TYPENAME AS TYPE_NAME,"
        + " LENGTH AS COLUMN_SIZE, CAST(NULL AS INTEGER) AS BUFFER_LENGTH, SCALE AS DECIMAL_DIGITS,"
        + " CASE WHEN TYPENAME IN ('SMALLINT', 'INTEGER', 'BIGINT', 'DECIMAL', 'DECFLOAT') THEN 10"
        + " WHEN TYPENAME IN ('REAL', 'DOUBLE') THEN 2 ELSE CAST(NULL AS INTEGER) END AS NUM_PREC_RADIX,"
        + " CASE NULLS WHEN 'Y' THEN 1 ELSE 0 END AS NULLABLE, REMARKS, DEFAULT AS COLUMN_DEF,"
        + " CAST(NULL AS INTEGER) AS SQL_DATA_TYPE, CAST(NULL AS INTEGER) AS SQL_DATETIME_SUB,"
        + " CASE WHEN TYPENAME IN ('CHARACTER', 'VARCHAR', 'LONG VARCHAR', 'CLOB', 'BLOB', 'BINARY', 'VARBINARY')"
        + " THEN LENGTH WHEN TYPENAME IN ('GRAPHIC', 'VARGRAPHIC', 'LONG VARGRAPHIC', 'DBCLOB') THEN LENGTH * 2"
        + " ELSE CAST(NULL AS INTEGER) END AS CHAR_OCTET_LENGTH, COLNO + 1 AS ORDINAL_POSITION,"
        + " CASE NULLS WHEN 'Y' THEN 'YES' ELSE 'NO' END AS IS_NULLABLE, CAST(NULL AS VARCHAR(128)) AS SCOPE_CATALOG,"
        + " CAST(NULL AS VARCHAR(128)) AS SCOPE_SCHEMA, CAST(NULL AS VARCHAR(128)) AS SCOPE_TABLE,"
        + " CAST(NULL AS SMALLINT) AS SOURCE_DATA_TYPE, CASE IDENTITY WHEN 'Y' THEN 'YES' ELSE 'NO' END AS IS_AUTOINCREMENT,"
        + " CASE WHEN GENERATED = ' ' THEN 'NO' ELSE 'YES' END AS IS_GENERATEDCOLUMN"
        + " FROM SYSCAT.COLUMNS WHERE TABSCHEMA LIKE ? ESCAPE '\\' AND TABNAME LIKE ? ESCAPE '\\'"
        + " AND COLNAME LIKE ? ESCAPE '\\' ORDER BY TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION",
        like(schemaPattern), like(tablePattern), like(columnPattern));
  }

  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS TABLE_CAT, RTRIM(K.TABSCHEMA) AS TABLE_SCHEM, K.TABNAME AS TABLE_NAME,"
        + " K.COLNAME AS COLUMN_NAME, K.COLSEQ AS KEY_SEQ, K.CONSTNAME AS PK_NAME FROM SYSCAT.KEYCOLUSE K"
        + " JOIN SYSCAT.TABCONST C ON C.CONSTNAME = K.CONSTNAME AND C.TABSCHEMA = K.TABSCHEMA AND C.TABNAME = K.TABNAME"
        + " WHERE C.TYPE = 'P' AND K.TABSCHEMA LIKE ? ESCAPE '\\' AND K.TABNAME = ? ORDER BY COLUMN_NAME", exact(schema), table);
  }

  private static final String KEYS = "SELECT CAST(NULL AS VARCHAR(128)) AS PKTABLE_CAT, RTRIM(R.REFTABSCHEMA) AS PKTABLE_SCHEM,"
      + " R.REFTABNAME AS PKTABLE_NAME, P.COLNAME AS PKCOLUMN_NAME, CAST(NULL AS VARCHAR(128)) AS FKTABLE_CAT,"
      + " RTRIM(R.TABSCHEMA) AS FKTABLE_SCHEM, R.TABNAME AS FKTABLE_NAME, F.COLNAME AS FKCOLUMN_NAME, F.COLSEQ AS KEY_SEQ,"
      + " CASE R.UPDATERULE WHEN 'R' THEN 1 ELSE 3 END AS UPDATE_RULE,"
      + " CASE R.DELETERULE WHEN 'C' THEN 0 WHEN 'R' THEN 1 WHEN 'N' THEN 2 ELSE 3 END AS DELETE_RULE,"
      + " R.CONSTNAME AS FK_NAME, R.REFKEYNAME AS PK_NAME, 7 AS DEFERRABILITY FROM SYSCAT.REFERENCES R"
      + " JOIN SYSCAT.KEYCOLUSE F ON F.CONSTNAME = R.CONSTNAME AND F.TABSCHEMA = R.TABSCHEMA AND F.TABNAME = R.TABNAME"
      + " JOIN SYSCAT.KEYCOLUSE P ON P.CONSTNAME = R.REFKEYNAME AND P.TABSCHEMA = R.REFTABSCHEMA"
      + " AND P.TABNAME = R.REFTABNAME AND P.COLSEQ = F.COLSEQ";

  @Override
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    return query(KEYS + " WHERE R.TABSCHEMA LIKE ? ESCAPE '\\' AND R.TABNAME = ?"
        + " ORDER BY PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ", exact(schema), table);
  }

  @Override
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    return query(KEYS + " WHERE R.REFTABSCHEMA LIKE ? ESCAPE '\\' AND R.REFTABNAME = ?"
        + " ORDER BY FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ", exact(schema), table);
  }

  @Override
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
      String foreignSchema, String foreignTable) throws SQLException {
    return query(KEYS + " WHERE R.REFTABSCHEMA LIKE ? ESCAPE '\\' AND R.REFTABNAME = ? AND R.TABSCHEMA LIKE ? ESCAPE '\\'"
        + " AND R.TABNAME = ? ORDER BY FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ", exact(parentSchema), parentTable,
        exact(foreignSchema), foreignTable);
  }

  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
      throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS TABLE_CAT, RTRIM(I.TABSCHEMA) AS TABLE_SCHEM, I.TABNAME AS TABLE_NAME,"
        + " CASE I.UNIQUERULE WHEN 'D' THEN 1 ELSE 0 END AS NON_UNIQUE, RTRIM(I.INDSCHEMA) AS INDEX_QUALIFIER,"
        + " I.INDNAME AS INDEX_NAME, 3 AS TYPE, U.COLSEQ AS ORDINAL_POSITION, U.COLNAME AS COLUMN_NAME,"
        + " CASE U.COLORDER WHEN 'D' THEN 'D' WHEN 'A' THEN 'A' ELSE CAST(NULL AS CHAR(1)) END AS ASC_OR_DESC,"
        + " I.FULLKEYCARD AS CARDINALITY, I.NLEAF AS PAGES, CAST(NULL AS VARCHAR(128)) AS FILTER_CONDITION"
        + " FROM SYSCAT.INDEXES I JOIN SYSCAT.INDEXCOLUSE U ON U.INDSCHEMA = I.INDSCHEMA AND U.INDNAME = I.INDNAME"
        + " WHERE I.TABSCHEMA LIKE ? ESCAPE '\\' AND I.TABNAME = ? AND (I.UNIQUERULE <> 'D' OR ? = 0)"
        + " ORDER BY NON_UNIQUE, INDEX_NAME, ORDINAL_POSITION", exact(schema), table, unique ? 1 : 0);
  }

  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
      throws SQLException {
    return query("SELECT 2 AS SCOPE, C.COLNAME AS COLUMN_NAME, " + dataType("C.TYPENAME", "C.CODEPAGE") + " AS DATA_TYPE,"
        + " C.TYPENAME AS TYPE_NAME, C.LENGTH AS COLUMN_SIZE, CAST(NULL AS INTEGER) AS BUFFER_LENGTH,"
        + " C.SCALE AS DECIMAL_DIGITS, 1 AS PSEUDO_COLUMN FROM SYSCAT.KEYCOLUSE K"
        + " JOIN SYSCAT.TABCONST T ON T.CONSTNAME = K.CONSTNAME AND T.TABSCHEMA = K.TABSCHEMA AND T.TABNAME = K.TABNAME"
        + " JOIN SYSCAT.COLUMNS C ON C.TABSCHEMA = K.TABSCHEMA AND C.TABNAME = K.TABNAME AND C.COLNAME = K.COLNAME"
        + " WHERE T.TYPE = 'P' AND K.TABSCHEMA LIKE ? ESCAPE '\\' AND K.TABNAME = ? ORDER BY K.COLSEQ", exact(schema), table);
  }

  /** The row change timestamp columns, which the server updates whenever a row changes. */
  @Override
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    return query("SELECT CAST(NULL AS SMALLINT) AS SCOPE, COLNAME AS COLUMN_NAME, " + dataType("TYPENAME", "CODEPAGE")
        + " AS DATA_TYPE, TYPENAME AS TYPE_NAME, LENGTH AS COLUMN_SIZE, LENGTH AS BUFFER_LENGTH,"
        + " SCALE AS DECIMAL_DIGITS, 1 AS PSEUDO_COLUMN FROM SYSCAT.COLUMNS"
        + " WHERE ROWCHANGETIMESTAMP = 'Y' AND TABSCHEMA LIKE ? ESCAPE '\\' AND TABNAME = ?", exact(schema), table);
  }

  @Override
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS PROCEDURE_CAT, RTRIM(ROUTINESCHEMA) AS PROCEDURE_SCHEM,"
        + " ROUTINENAME AS PROCEDURE_NAME, CAST(NULL AS INTEGER) AS RESERVED1, CAST(NULL AS INTEGER) AS RESERVED2,"
        + " CAST(NULL AS INTEGER) AS RESERVED3, REMARKS, CASE WHEN RESULT_SETS > 0 THEN 2 ELSE 1 END AS PROCEDURE_TYPE,"
        + " SPECIFICNAME AS SPECIFIC_NAME FROM SYSCAT.ROUTINES WHERE ROUTINETYPE = 'P'"
        + " AND ROUTINESCHEMA LIKE ? ESCAPE '\\' AND ROUTINENAME LIKE ? ESCAPE '\\'"
        + " ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME", like(schemaPattern), like(procedurePattern));
  }

  private static final String PARMS = "SELECT CAST(NULL AS VARCHAR(128)) AS %1$s_CAT, RTRIM(R.ROUTINESCHEMA) AS %1$s_SCHEM,"
      + " R.ROUTINENAME AS %1$s_NAME, P.PARMNAME AS COLUMN_NAME, CASE P.ROWTYPE WHEN 'P' THEN 1 WHEN 'B' THEN 2"
      + " WHEN 'O' THEN %5$s WHEN 'R' THEN %6$s WHEN 'C' THEN %2$s ELSE 0 END AS COLUMN_TYPE, %3$s AS DATA_TYPE,"
      + " P.TYPENAME AS TYPE_NAME, P.LENGTH AS PRECISION, P.LENGTH AS LENGTH, P.SCALE AS SCALE, 10 AS RADIX, 2 AS NULLABLE,"
      + " P.REMARKS, CAST(NULL AS VARCHAR(254)) AS COLUMN_DEF, CAST(NULL AS INTEGER) AS SQL_DATA_TYPE,"
      + " CAST(NULL AS INTEGER) AS SQL_DATETIME_SUB, P.LENGTH AS CHAR_OCTET_LENGTH, P.ORDINAL AS ORDINAL_POSITION,"
      + " '' AS IS_NULLABLE, R.SPECIFICNAME AS SPECIFIC_NAME FROM SYSCAT.ROUTINEPARMS P JOIN SYSCAT.ROUTINES R"
      + " ON R.ROUTINESCHEMA = P.ROUTINESCHEMA AND R.SPECIFICNAME = P.SPECIFICNAME WHERE R.ROUTINETYPE = '%4$s'"
      + " AND R.ROUTINESCHEMA LIKE ? ESCAPE '\\' AND R.ROUTINENAME LIKE ? ESCAPE '\\'"
      + " AND COALESCE(P.PARMNAME, '') LIKE ? ESCAPE '\\' ORDER BY 2, 3, SPECIFIC_NAME, ORDINAL_POSITION";

  @Override
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern)
      throws SQLException {
    return query(String.format(PARMS, "PROCEDURE", "3", dataType("P.TYPENAME", "P.CODEPAGE"), "P", "4", "5"),
        like(schemaPattern), like(procedurePattern), like(columnPattern));
  }

  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionPattern) throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS FUNCTION_CAT, RTRIM(ROUTINESCHEMA) AS FUNCTION_SCHEM,"
        + " ROUTINENAME AS FUNCTION_NAME, REMARKS, CASE FUNCTIONTYPE WHEN 'T' THEN 2 ELSE 1 END AS FUNCTION_TYPE,"
        + " SPECIFICNAME AS SPECIFIC_NAME FROM SYSCAT.ROUTINES WHERE ROUTINETYPE = 'F'"
        + " AND ROUTINESCHEMA LIKE ? ESCAPE '\\' AND ROUTINENAME LIKE ? ESCAPE '\\'"
        + " ORDER BY FUNCTION_SCHEM, FUNCTION_NAME, SPECIFIC_NAME", like(schemaPattern), like(functionPattern));
  }

  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionPattern, String columnPattern)
      throws SQLException {
    return query(String.format(PARMS, "FUNCTION", "5", dataType("P.TYPENAME", "P.CODEPAGE"), "F", "3", "4"),
        like(schemaPattern), like(functionPattern), like(columnPattern));
  }

  @Override
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePattern) throws SQLException {
    return query("SELECT * FROM (SELECT CAST(NULL AS VARCHAR(128)) AS TABLE_CAT, RTRIM(A.TABSCHEMA) AS TABLE_SCHEM,"
        + " A.TABNAME AS TABLE_NAME, RTRIM(A.GRANTOR) AS GRANTOR, RTRIM(A.GRANTEE) AS GRANTEE, P.PRIVILEGE,"
        + " CASE P.G WHEN 'G' THEN 'YES' ELSE 'NO' END AS IS_GRANTABLE FROM SYSCAT.TABAUTH A,"
        + " LATERAL (VALUES ('SELECT', A.SELECTAUTH), ('INSERT', A.INSERTAUTH), ('UPDATE', A.UPDATEAUTH),"
        + " ('DELETE', A.DELETEAUTH), ('ALTER', A.ALTERAUTH), ('INDEX', A.INDEXAUTH), ('REFERENCES', A.REFAUTH),"
        + " ('CONTROL', A.CONTROLAUTH)) AS P(PRIVILEGE, G) WHERE P.G IN ('Y', 'G')"
        + " AND A.TABSCHEMA LIKE ? ESCAPE '\\' AND A.TABNAME LIKE ? ESCAPE '\\') AS T"
        + " ORDER BY TABLE_SCHEM, TABLE_NAME, PRIVILEGE", like(schemaPattern), like(tablePattern));
  }

  @Override
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnPattern)
      throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS TABLE_CAT, RTRIM(TABSCHEMA) AS TABLE_SCHEM, TABNAME AS TABLE_NAME,"
        + " COLNAME AS COLUMN_NAME, RTRIM(GRANTOR) AS GRANTOR, RTRIM(GRANTEE) AS GRANTEE,"
        + " CASE PRIVTYPE WHEN 'U' THEN 'UPDATE' ELSE 'REFERENCES' END AS PRIVILEGE,"
        + " CASE GRANTABLE WHEN 'G' THEN 'YES' ELSE 'NO' END AS IS_GRANTABLE FROM SYSCAT.COLAUTH"
        + " WHERE TABSCHEMA LIKE ? ESCAPE '\\' AND TABNAME = ? AND COLNAME LIKE ? ESCAPE '\\' ORDER BY COLUMN_NAME, PRIVILEGE",
        exact(schema), table, like(columnPattern));
  }

  @Override
  public ResultSet getUDTs(String catalog, String schemaPattern, String typePattern, int[] types) throws SQLException {
    StringBuilder sql = new StringBuilder("SELECT * FROM (SELECT CAST(NULL AS VARCHAR(128)) AS TYPE_CAT,"
        + " RTRIM(TYPESCHEMA) AS TYPE_SCHEM, TYPENAME AS TYPE_NAME, CAST(NULL AS VARCHAR(128)) AS CLASS_NAME,"
        + " CASE METATYPE WHEN 'R' THEN 2002 ELSE 2001 END AS DATA_TYPE, REMARKS,"
        + " CASE WHEN METATYPE = 'T' THEN " + dataType("SOURCENAME", "CODEPAGE")
        + " ELSE CAST(NULL AS INTEGER) END AS BASE_TYPE FROM SYSCAT.DATATYPES WHERE METATYPE IN ('R', 'T')"
        + " AND TYPESCHEMA LIKE ? ESCAPE '\\' AND TYPENAME LIKE ? ESCAPE '\\') AS T");
    Object[] params = new Object[2 + (types == null ? 0 : types.length)];
    params[0] = like(schemaPattern);
    params[1] = like(typePattern);
    if (types != null && types.length > 0) {
      sql.append(" WHERE DATA_TYPE IN (");
      for (int i = 0; i < types.length; i++) {
        sql.append(i == 0 ? "?" : ", ?");
        params[2 + i] = types[i];
      }
      sql.append(')');
    }
    return query(sql.append(" ORDER BY DATA_TYPE, TYPE_SCHEM, TYPE_NAME").toString(), params);
  }

  @Override
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typePattern) throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS TYPE_CAT, RTRIM(SUB_SCHEMA) AS TYPE_SCHEM, SUB_NAME AS TYPE_NAME,"
        + " CAST(NULL AS VARCHAR(128)) AS SUPERTYPE_CAT, RTRIM(SUPER_SCHEMA) AS SUPERTYPE_SCHEM, SUPER_NAME AS SUPERTYPE_NAME"
        + " FROM SYSCAT.HIERARCHIES WHERE METATYPE = 'R' AND SUB_SCHEMA LIKE ? ESCAPE '\\' AND SUB_NAME LIKE ? ESCAPE '\\'",
        like(schemaPattern), like(typePattern));
  }

  @Override
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tablePattern) throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS TABLE_CAT, RTRIM(SUB_SCHEMA) AS TABLE_SCHEM, SUB_NAME AS TABLE_NAME,"
        + " SUPER_NAME AS SUPERTABLE_NAME FROM SYSCAT.HIERARCHIES WHERE METATYPE IN ('U', 'W')"
        + " AND SUB_SCHEMA LIKE ? ESCAPE '\\' AND SUB_NAME LIKE ? ESCAPE '\\'", like(schemaPattern), like(tablePattern));
  }

  @Override
  public ResultSet getAttributes(String catalog, String schemaPattern, String typePattern, String attributePattern)
      throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS TYPE_CAT, RTRIM(TYPESCHEMA) AS TYPE_SCHEM, TYPENAME AS TYPE_NAME,"
        + " ATTR_NAME, " + dataType("ATTR_TYPENAME", "CODEPAGE") + " AS DATA_TYPE, ATTR_TYPENAME AS ATTR_TYPE_NAME,"
        + " LENGTH AS ATTR_SIZE, SCALE AS DECIMAL_DIGITS, 10 AS NUM_PREC_RADIX, 1 AS NULLABLE,"
        + " CAST(NULL AS VARCHAR(254)) AS REMARKS, CAST(NULL AS VARCHAR(254)) AS ATTR_DEF,"
        + " CAST(NULL AS INTEGER) AS SQL_DATA_TYPE, CAST(NULL AS INTEGER) AS SQL_DATETIME_SUB,"
        + " LENGTH AS CHAR_OCTET_LENGTH, ORDINAL AS ORDINAL_POSITION, 'YES' AS IS_NULLABLE,"
        + " CAST(NULL AS VARCHAR(128)) AS SCOPE_CATALOG, CAST(NULL AS VARCHAR(128)) AS SCOPE_SCHEMA,"
        + " CAST(NULL AS VARCHAR(128)) AS SCOPE_TABLE, CAST(NULL AS SMALLINT) AS SOURCE_DATA_TYPE FROM SYSCAT.ATTRIBUTES"
        + " WHERE TYPESCHEMA LIKE ? ESCAPE '\\' AND TYPENAME LIKE ? ESCAPE '\\' AND ATTR_NAME LIKE ? ESCAPE '\\'"
        + " ORDER BY TYPE_SCHEM, TYPE_NAME, ORDINAL_POSITION", like(schemaPattern), like(typePattern), like(attributePattern));
  }

  /** Db2 has no pseudo columns that JDBC describes: the result has the columns and no rows. */
  @Override
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
      throws SQLException {
    return query("SELECT CAST(NULL AS VARCHAR(128)) AS TABLE_CAT, CAST(NULL AS VARCHAR(128)) AS TABLE_SCHEM,"
        + " CAST(NULL AS VARCHAR(128)) AS TABLE_NAME, CAST(NULL AS VARCHAR(128)) AS COLUMN_NAME, 0 AS DATA_TYPE,"
        + " 0 AS COLUMN_SIZE, 0 AS DECIMAL_DIGITS, 0 AS NUM_PREC_RADIX, CAST(NULL AS VARCHAR(128)) AS COLUMN_USAGE,"
        + " CAST(NULL AS VARCHAR(254)) AS REMARKS, 0 AS CHAR_OCTET_LENGTH, CAST(NULL AS VARCHAR(3)) AS IS_NULLABLE"
        + " FROM SYSIBM.SYSDUMMY1 WHERE 1 = 0");
  }

  @Override
  public ResultSet getTypeInfo() throws SQLException {
    return query("SELECT TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS, 1 AS NULLABLE,"
        + " CASE_SENSITIVE, SEARCHABLE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE, AUTO_INCREMENT, TYPE_NAME AS LOCAL_TYPE_NAME,"
        + " MINIMUM_SCALE, MAXIMUM_SCALE, CAST(NULL AS INTEGER) AS SQL_DATA_TYPE, CAST(NULL AS INTEGER) AS SQL_DATETIME_SUB,"
        + " NUM_PREC_RADIX FROM (VALUES"
        + " ('BIGINT', -5, 19, NULL, NULL, NULL, 0, 2, 0, 0, 1, 0, 0, 10),"
        + " ('LONG VARCHAR FOR BIT DATA', -4, 32700, 'X''', '''', NULL, 0, 0, 0, 0, 0, 0, 0, NULL),"
        + " ('VARCHAR FOR BIT DATA', -3, 32672, 'X''', '''', 'LENGTH', 0, 2, 0, 0, 0, 0, 0, NULL),"
        + " ('CHAR FOR BIT DATA', -2, 254, 'X''', '''', 'LENGTH', 0, 2, 0, 0, 0, 0, 0, NULL),"
        + " ('LONG VARCHAR', -1, 32700, '''', '''', NULL, 1, 1, 0, 0, 0, 0, 0, NULL),"
        + " ('CHAR', 1, 254, '''', '''', 'LENGTH', 1, 3, 0, 0, 0, 0, 0, NULL),"
        + " ('DECIMAL', 3, 31, NULL, NULL, 'PRECISION,SCALE', 0, 2, 0, 0, 0, 0, 31, 10),"
        + " ('INTEGER', 4, 10, NULL, NULL, NULL, 0, 2, 0, 0, 1, 0, 0, 10),"
        + " ('SMALLINT', 5, 5, NULL, NULL, NULL, 0, 2, 0, 0, 1, 0, 0, 10),"
        + " ('REAL', 7, 24, NULL, NULL, NULL, 0, 2, 0, 0, 0, 0, 0, 2),"
        + " ('DOUBLE', 8, 53, NULL, NULL, NULL, 0, 2, 0, 0, 0, 0, 0, 2),"
        + " ('VARCHAR', 12, 32672, '''', '''', 'LENGTH', 1, 3, 0, 0, 0, 0, 0, NULL),"
        + " ('BOOLEAN', 16, 1, NULL, NULL, NULL, 0, 2, 0, 0, 0, 0, 0, NULL),"
        + " ('DATE', 91, 10, '''', '''', NULL, 0, 2, 0, 0, 0, 0, 0, NULL),"
        + " ('TIME', 92, 8, '''', '''', NULL, 0, 2, 0, 0, 0, 0, 0, NULL),"
        + " ('TIMESTAMP', 93, 32, '''', '''', NULL, 0, 2, 0, 0, 0, 0, 12, NULL),"
        + " ('BLOB', 2004, 2147483647, NULL, NULL, 'LENGTH', 0, 0, 0, 0, 0, 0, 0, NULL),"
        + " ('CLOB', 2005, 2147483647, NULL, NULL, 'LENGTH', 1, 0, 0, 0, 0, 0, 0, NULL),"
        + " ('XML', 2009, 0, NULL, NULL, NULL, 0, 0, 0, 0, 0, 0, 0, NULL))"
        + " AS T(TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS, CASE_SENSITIVE,"
        + " SEARCHABLE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE, AUTO_INCREMENT, MINIMUM_SCALE, MAXIMUM_SCALE,"
        + " NUM_PREC_RADIX) ORDER BY DATA_TYPE, TYPE_NAME");
  }

  @Override
  public ResultSet getClientInfoProperties() throws SQLException {
    return query("SELECT NAME, MAX_LEN, DEFAULT_VALUE, DESCRIPTION FROM (VALUES"
        + " ('ApplicationName', 255, '', 'The name of the application on the connection'),"
        + " ('ClientAccountingInformation', 255, '', 'Accounting information of the client'),"
        + " ('ClientHostname', 255, '', 'The host name of the client'),"
        + " ('ClientUser', 255, '', 'The user of the application')) AS T(NAME, MAX_LEN, DEFAULT_VALUE, DESCRIPTION)"
        + " ORDER BY NAME");
  }

  @Override public Connection getConnection() { return connection; }
  @Override public String getURL() { return null; }
  @Override public String getUserName() { return connection.properties == null ? null : connection.properties.getUser(); }
  @Override public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
  @Override public String getDatabaseProductName() { return connection.clientContext.getServerProductName(); }
  @Override public String getDatabaseProductVersion() { return connection.clientContext.getServerProductVersion(); }
  @Override public int getDatabaseMajorVersion() { return connection.clientContext.getServerMajorVersion(); }
  @Override public int getDatabaseMinorVersion() { return connection.clientContext.getServerMinorVersion(); }
  @Override public String getDriverName() { return connection.productId; }
  @Override public String getDriverVersion() { return getDriverMajorVersion() + "." + getDriverMinorVersion(); }
  @Override public int getJDBCMajorVersion() { return 4; }
  @Override public int getJDBCMinorVersion() { return 2; }
  @Override public String getIdentifierQuoteString() { return "\""; }
  @Override public String getSearchStringEscape() { return "\\"; }
  @Override public String getExtraNameCharacters() { return "@#$"; }
  @Override public String getSchemaTerm() { return "schema"; }
  @Override public String getProcedureTerm() { return "stored procedure"; }
  @Override public String getCatalogTerm() { return null; }
  @Override public String getCatalogSeparator() { return null; }
  @Override public boolean isCatalogAtStart() { return false; }
  @Override public String getSQLKeywords() { return "ALIAS,CCSID,COLLECTION,CONCAT,DATABASE,DAYS,GENERATED,HOURS,MICROSECONDS,MINUTES,MONTHS,PACKAGE,SECONDS,TABLESPACE,YEARS"; }
  @Override public String getNumericFunctions() { return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE"; }
  @Override public String getStringFunctions() { return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE"; }
  @Override public String getSystemFunctions() { return "DATABASE,IFNULL,USER"; }
  @Override public String getTimeDateFunctions() { return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR"; }
  @Override public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_READ_COMMITTED; }
  @Override public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  @Override public int getSQLStateType() { return sqlStateSQL; }
  @Override public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }

  @Override public boolean allProceduresAreCallable() { return false; }
  @Override public boolean allTablesAreSelectable() { return false; }
  @Override public boolean nullsAreSortedHigh() { return true; }
  @Override public boolean nullsAreSortedLow() { return false; }
  @Override public boolean nullsAreSortedAtStart() { return false; }
  @Override public boolean nullsAreSortedAtEnd() { return false; }
  @Override public boolean usesLocalFiles() { return false; }
  @Override public boolean usesLocalFilePerTable() { return false; }
  @Override public boolean supportsMixedCaseIdentifiers() { return false; }
  @Override public boolean storesUpperCaseIdentifiers() { return true; }
  @Override public boolean storesLowerCaseIdentifiers() { return false; }
  @Override public boolean storesMixedCaseIdentifiers() { return false; }
  @Override public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
  @Override public boolean storesUpperCaseQuotedIdentifiers() { return false; }
  @Override public boolean storesLowerCaseQuotedIdentifiers() { return false; }
  @Override public boolean storesMixedCaseQuotedIdentifiers() { return false; }
  @Override public boolean supportsAlterTableWithAddColumn() { return true; }
  @Override public boolean supportsAlterTableWithDropColumn() { return true; }
  @Override public boolean supportsColumnAliasing() { return true; }
  @Override public boolean nullPlusNonNullIsNull() { return true; }
  @Override public boolean supportsConvert() { return false; }
  @Override public boolean supportsConvert(int fromType, int toType) { return false; }
  @Override public boolean supportsTableCorrelationNames() { return true; }
  @Override public boolean supportsDifferentTableCorrelationNames() { return false; }
  @Override public boolean supportsExpressionsInOrderBy() { return true; }
  @Override public boolean supportsOrderByUnrelated() { return true; }
  @Override public boolean supportsGroupBy() { return true; }
  @Override public boolean supportsGroupByUnrelated() { return true; }
  @Override public boolean supportsGroupByBeyondSelect() { return true; }
  @Override public boolean supportsLikeEscapeClause() { return true; }
  @Override public boolean supportsMultipleResultSets() { return true; }
  @Override public boolean supportsMultipleTransactions() { return true; }
  @Override public boolean supportsNonNullableColumns() { return true; }
  @Override public boolean supportsMinimumSQLGrammar() { return true; }
  @Override public boolean supportsCoreSQLGrammar() { return true; }
  @Override public boolean supportsExtendedSQLGrammar() { return false; }
  @Override public boolean supportsANSI92EntryLevelSQL() { return true; }
  @Override public boolean supportsANSI92IntermediateSQL() { return false; }
  @Override public boolean supportsANSI92FullSQL() { return false; }
  @Override public boolean supportsIntegrityEnhancementFacility() { return true; }
  @Override public boolean supportsOuterJoins() { return true; }
  @Override public boolean supportsFullOuterJoins() { return true; }
  @Override public boolean supportsLimitedOuterJoins() { return true; }
  @Override public boolean supportsSchemasInDataManipulation() { return true; }
  @Override public boolean supportsSchemasInProcedureCalls() { return true; }
  @Override public boolean supportsSchemasInTableDefinitions() { return true; }
  @Override public boolean supportsSchemasInIndexDefinitions() { return true; }
  @Override public boolean supportsSchemasInPrivilegeDefinitions() { return true; }
  @Override public boolean supportsCatalogsInDataManipulation() { return false; }
  @Override public boolean supportsCatalogsInProcedureCalls() { return false; }
  @Override public boolean supportsCatalogsInTableDefinitions() { return false; }
  @Override public boolean supportsCatalogsInIndexDefinitions() { return false; }
  @Override public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
  @Override public boolean supportsPositionedDelete() { return false; }
  @Override public boolean supportsPositionedUpdate() { return false; }
  @Override public boolean supportsSelectForUpdate() { return true; }
  @Override public boolean supportsStoredProcedures() { return true; }
  @Override public boolean supportsSubqueriesInComparisons() { return true; }
  @Override public boolean supportsSubqueriesInExists() { return true; }
  @Override public boolean supportsSubqueriesInIns() { return true; }
  @Override public boolean supportsSubqueriesInQuantifieds() { return true; }
  @Override public boolean supportsCorrelatedSubqueries() { return true; }
  @Override public boolean supportsUnion() { return true; }
  @Override public boolean supportsUnionAll() { return true; }
  @Override public boolean supportsOpenCursorsAcrossCommit() { return true; }
  @Override public boolean supportsOpenCursorsAcrossRollback() { return false; }
  @Override public boolean supportsOpenStatementsAcrossCommit() { return true; }
  @Override public boolean supportsOpenStatementsAcrossRollback() { return true; }
  @Override public int getMaxBinaryLiteralLength() { return 4000; }
  @Override public int getMaxCharLiteralLength() { return 32672; }
  @Override public int getMaxColumnNameLength() { return 128; }
  @Override public int getMaxColumnsInGroupBy() { return 1012; }
  @Override public int getMaxColumnsInIndex() { return 64; }
  @Override public int getMaxColumnsInOrderBy() { return 1012; }
  @Override public int getMaxColumnsInSelect() { return 1012; }
  @Override public int getMaxColumnsInTable() { return 1012; }
  @Override public int getMaxConnections() { return 0; }
  @Override public int getMaxCursorNameLength() { return 128; }
  @Override public int getMaxIndexLength() { return 0; }
  @Override public int getMaxSchemaNameLength() { return 128; }
  @Override public int getMaxProcedureNameLength() { return 128; }
  @Override public int getMaxCatalogNameLength() { return 0; }
  @Override public int getMaxRowSize() { return 32677; }
  @Override public boolean doesMaxRowSizeIncludeBlobs() { return false; }
  @Override public int getMaxStatementLength() { return 2097152; }
  @Override public int getMaxStatements() { return 0; }
  @Override public int getMaxTableNameLength() { return 128; }
  @Override public int getMaxTablesInSelect() { return 0; }
  @Override public int getMaxUserNameLength() { return 128; }
  @Override public boolean supportsTransactions() { return true; }
  @Override public boolean supportsTransactionIsolationLevel(int level) { return level != Connection.TRANSACTION_NONE; }
  @Override public boolean supportsDataDefinitionAndDataManipulationTransactions() { return true; }
  @Override public boolean supportsDataManipulationTransactionsOnly() { return false; }
  @Override public boolean dataDefinitionCausesTransactionCommit() { return false; }
  @Override public boolean dataDefinitionIgnoredInTransactions() { return false; }
  @Override public boolean supportsResultSetType(int type) { return type != ResultSet.TYPE_SCROLL_SENSITIVE; }
  @Override public boolean supportsResultSetConcurrency(int type, int concurrency) { return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY; }
  @Override public boolean ownUpdatesAreVisible(int type) { return false; }
  @Override public boolean ownDeletesAreVisible(int type) { return false; }
  @Override public boolean ownInsertsAreVisible(int type) { return false; }
  @Override public boolean othersUpdatesAreVisible(int type) { return false; }
  @Override public boolean othersDeletesAreVisible(int type) { return false; }
  @Override public boolean othersInsertsAreVisible(int type) { return false; }
  @Override public boolean updatesAreDetected(int type) { return false; }
  @Override public boolean deletesAreDetected(int type) { return false; }
  @Override public boolean insertsAreDetected(int type) { return false; }
  @Override public boolean supportsBatchUpdates() { return true; }
  @Override public boolean supportsSavepoints() { return true; }
  @Override public boolean supportsNamedParameters() { return false; }
  @Override public boolean supportsMultipleOpenResults() { return false; }
  @Override public boolean supportsGetGeneratedKeys() { return false; }
  @Override public boolean supportsResultSetHoldability(int holdability) { return true; }
  @Override public boolean locatorsUpdateCopy() { return false; }
  @Override public boolean supportsStatementPooling() { return false; }
  @Override public boolean supportsStoredFunctionsUsingCallSyntax() { return true; }
  @Override public boolean autoCommitFailureClosesAllResultSets() { return false; }
  @Override public boolean generatedKeyAlwaysReturned() { return false; }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (!iface.isInstance(this))
      throw new SQLException("Cannot unwrap to " + iface.getName(), "HY000");
    return iface.cast(this);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
