package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Collation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.JDBCType;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The engine's SQL type of a column or value (HSQLDB's Type). typeCode is the engine type code,
 * a java.sql.Types value for the standard types. UNTYPED stands for a column whose values arrive
 * already converted; its values compare as strings when they are strings.
 */
public class ColumnType implements SqlType {

  /** Type code of a column with no declared type (HSQLDB's SQL_ALL_TYPES). */
  public static final int UNTYPED_CODE = 0;

  public static final ColumnType UNTYPED = new ColumnType(UNTYPED_CODE);

  /** Engine codes that differ from their java.sql.Types value (as in HSQLDB's Types). */
  static final int SQL_BIT = 14;
  static final int SQL_BIGINT = 25;
  static final int SQL_BLOB = 30;
  static final int SQL_CLOB = 40;
  static final int SQL_BINARY = 60;
  static final int SQL_VARBINARY = 61;
  static final int SQL_VARCHAR_IGNORECASE = 100;

  public static final ColumnType INTEGER = new ColumnType(Types.INTEGER, 10, 0);
  public static final ColumnType STRING = new VarcharType(Types.VARCHAR, Integer.MAX_VALUE);
  /** The type of an index column that holds row ids. */
  public static final ColumnType INDEX_TYPE = new ColumnType(SQL_BIGINT, 19, 0);
  public static final ColumnType[] EMPTY_ARRAY = new ColumnType[0];

  /** The type of a value of no declared type, as a SqlType. */
  public static final SqlType sqlType = UNTYPED;

  public final int typeCode;
  /** The same code under the name the JDBC layer reads it by. */
  public final int jdbcType;
  /** The id the type factory registered the type under; the type code for a plain SQL type. */
  public final int typeId;
  /** The length or precision. */
  public final long length;
  public final int scale;
  /** The native type id the type was made from, -1 when it was made from a SQL type. */
  protected int rawTypeId = -1;

  public ColumnType(int typeCode) {
    this(typeCode, defaultPrecision(typeCode), 0);
  }

  public ColumnType(int typeCode, long precision, int scale) {
    this(typeCode, precision, scale, typeCode);
  }

  protected ColumnType(int typeCode, long precision, int scale, int typeId) {
    this.typeCode = typeCode;
    this.jdbcType = typeCode;
    this.typeId = typeId;
    this.length = precision;
    this.scale = scale;
  }

  /** The engine type for a java.sql.Types code with the given precision and scale. */
  public static ColumnType forSqlType(int sqlType, int precision, int scale) {
    int code = toTypeCode(sqlType);
    long p = precision > 0 ? precision : defaultPrecision(code);
    ColumnType type = new ColumnType(code, p, scale);
    return type.hasCollation() ? new VarcharType(code, p) : type;
  }

  /** The engine type of a parameter of a java.sql.Types code, at the type's default precision. */
  public static ColumnType forParameterType(int sqlType) {
    return forTypeCode(toTypeCode(sqlType));
  }

  public static ColumnType forTypeCode(int typeCode) {
    switch (typeCode) {
      case Types.INTEGER:
        return INTEGER;
      case Types.VARCHAR:
        return STRING;
      default:
        ColumnType type = new ColumnType(typeCode);
        return type.hasCollation() ? new VarcharType(typeCode, type.length) : type;
    }
  }

  /** The engine code of a type name such as VARCHAR or BIGINT. */
  public static int typeCodeOf(String name) {
    String n = name.trim().toUpperCase(Locale.ROOT);
    int paren = n.indexOf('(');
    if (paren > 0) {
      n = n.substring(0, paren).trim();
    }
    if (n.equals("VARCHAR_IGNORECASE")) {
      return SQL_VARCHAR_IGNORECASE;
    }
    try {
      return toTypeCode(JDBCType.valueOf(n.replace(' ', '_')).getVendorTypeNumber());
    } catch (IllegalArgumentException e) {
      throw SqlErrors.createWithArg(5563, name);
    }
  }

  static int toTypeCode(int sqlType) {
    switch (sqlType) {
      case Types.BIGINT:
        return SQL_BIGINT;
      case Types.BIT:
        return SQL_BIT;
      case Types.BLOB:
        return SQL_BLOB;
      case Types.CLOB:
        return SQL_CLOB;
      case Types.BINARY:
        return SQL_BINARY;
      case Types.VARBINARY:
        return SQL_VARBINARY;
      default:
        return sqlType;
    }
  }

  static long defaultPrecision(int typeCode) {
    switch (typeCode) {
      case Types.TINYINT:
        return 3;
      case Types.SMALLINT:
        return 5;
      case Types.INTEGER:
        return 10;
      case SQL_BIGINT:
        return 19;
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
        return 17;
      case Types.NUMERIC:
      case Types.DECIMAL:
        return 128;
      case Types.BOOLEAN:
      case SQL_BIT:
        return 1;
      case Types.DATE:
        return 10;
      case Types.TIME:
        return 8;
      case Types.TIMESTAMP:
        return 29;
      case Types.CHAR:
      case Types.NCHAR:
        return 1;
      default:
        return Integer.MAX_VALUE;
    }
  }

  public int getTypeCode() {
    return typeCode;
  }

  /**
   * Orders two values of this type: null first, then by the values' natural order; returns -1, 0
   * or 1. The session argument is the engine session the comparison runs in; the base order does
   * not depend on it.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public int compareValues(Object session, Object a, Object b) {
    if (a == b) {
      return 0;
    }
    if (a == null) {
      return -1;
    }
    if (b == null) {
      return 1;
    }
    int i;
    if (a instanceof Comparable && a.getClass().isInstance(b)) {
      i = ((Comparable) a).compareTo(b);
    } else {
      i = a.toString().compareTo(b.toString());
    }
    return (i == 0) ? 0 : (i < 0 ? -1 : 1);
  }

  /** The java.sql.Types code of the type. */
  public int getSqlType() {
    switch (typeCode) {
      case SQL_BIGINT:
        return Types.BIGINT;
      case SQL_BIT:
        return Types.BIT;
      case SQL_BLOB:
        return Types.BLOB;
      case SQL_CLOB:
        return Types.CLOB;
      case SQL_BINARY:
        return Types.BINARY;
      case SQL_VARBINARY:
        return Types.VARBINARY;
      case SQL_VARCHAR_IGNORECASE:
        return Types.VARCHAR;
      case UNTYPED_CODE:
        return Types.VARCHAR;
      default:
        return typeCode;
    }
  }

  /** The SQL name of the type, such as VARCHAR. */
  public String getTypeName() {
    if (typeCode == SQL_VARCHAR_IGNORECASE) {
      return "VARCHAR_IGNORECASE";
    }
    try {
      return JDBCType.valueOf(getSqlType()).getName();
    } catch (IllegalArgumentException e) {
      return "OTHER";
    }
  }

  /** The java.sql.Types code the values of the type are handed to Java as. */
  public int getJavaType() {
    return getSqlType();
  }

  public int getPrecision() {
    return (int) Math.min(length, Integer.MAX_VALUE);
  }

  public int getScale() {
    return scale;
  }

  public int getRawTypeId() {
    return rawTypeId;
  }

  /** No engine type holds a money amount. */
  public boolean getCurrency() {
    return false;
  }

  public boolean isSigned() {
    switch (typeCode) {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case SQL_BIGINT:
      case Types.BIGINT:
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.REAL:
      case Types.FLOAT:
      case Types.DOUBLE:
        return true;
      default:
        return false;
    }
  }

  public boolean isCharacter() {
    switch (typeCode) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
      case SQL_VARCHAR_IGNORECASE:
      case SQL_CLOB:
      case Types.CLOB:
      case Types.NCLOB:
        return true;
      default:
        return false;
    }
  }

  public boolean isNational() {
    return typeCode == Types.NCHAR || typeCode == Types.NVARCHAR || typeCode == Types.LONGNVARCHAR
        || typeCode == Types.NCLOB;
  }

  public boolean isBinary() {
    switch (typeCode) {
      case SQL_BINARY:
      case SQL_VARBINARY:
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case SQL_BLOB:
      case Types.BLOB:
        return true;
      default:
        return false;
    }
  }

  public boolean isLob() {
    switch (typeCode) {
      case SQL_BLOB:
      case SQL_CLOB:
      case Types.BLOB:
      case Types.CLOB:
      case Types.NCLOB:
        return true;
      default:
        return false;
    }
  }

  /** True for a type whose values compare by a collation (a CollatedType). */
  public boolean isCollated() {
    return this instanceof CollatedType;
  }

  /** Character types other than the large ones compare under a collation. */
  public boolean hasCollation() {
    return isCharacter() && !isLob();
  }

  /** The collation of a character type; CollatedType holds its own. */
  public Collation getCollation() {
    return hasCollation() ? AbstractStringComparator.COLLATION_ZERO : null;
  }

  /**
   * Converts a value of otherType to a value of this type: numbers, strings, booleans and byte
   * arrays convert between each other; a value that does not fit fails with an SqlException.
   */
  public Object convertValue(Object session, Object value, ColumnType otherType) {
    if (value == null) {
      return null;
    }
    try {
      switch (typeCode) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
          return Integer.valueOf(toDecimal(value).intValueExact());
        case SQL_BIGINT:
        case Types.BIGINT:
          return Long.valueOf(toDecimal(value).longValueExact());
        case Types.NUMERIC:
        case Types.DECIMAL:
          return toDecimal(value);
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
          return Double.valueOf(value instanceof Number ? ((Number) value).doubleValue()
              : Double.parseDouble(value.toString().trim()));
        case Types.BOOLEAN:
        case SQL_BIT:
          if (value instanceof Boolean) {
            return value;
          }
          if (value instanceof Number) {
            return Boolean.valueOf(((Number) value).intValue() != 0);
          }
          String text = value.toString().trim();
          if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.valueOf(text);
          }
          throw SqlErrors.create(3438);
        case SQL_BINARY:
        case SQL_VARBINARY:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
          if (value instanceof byte[]) {
            return value;
          }
          throw SqlErrors.create(5561);
        default:
          if (isCharacter()) {
            String s = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8)
                : value.toString();
            if (length < s.length()) {
              throw SqlErrors.create(3401);
            }
            return s;
          }
          return value;
      }
    } catch (NumberFormatException e) {
      throw SqlErrors.createFromCause(3438, e);
    } catch (ArithmeticException e) {
      throw SqlErrors.createFromCause(3403, e);
    }
  }

  /** Whether this is the type of a value of no declared type. */
  /** The value of the other type converted to this type (HSQLDB's convertToType). */
  public Object convert(Object session, Object value, ColumnType otherType) {
    return convertValue(session, value, otherType);
  }

  public boolean isUntyped() {
    return typeCode == UNTYPED_CODE;
  }

  /**
   * CAST of a value of otherType to this type: as convertValue, except that a character value too
   * long for this type is cut to its length rather than failing.
   */
  public Object castValue(Object session, Object value, ColumnType otherType) {
    if (value != null && isCharacter() && !isLob()) {
      String s = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
      return s.length() > length ? s.substring(0, (int) length) : s;
    }
    return convertValue(session, value, otherType);
  }

  private static BigDecimal toDecimal(Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    if (value instanceof Boolean) {
      return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
    }
    if (value instanceof Double || value instanceof Float) {
      return BigDecimal.valueOf(((Number) value).doubleValue());
    }
    if (value instanceof BigInteger) {
      return new BigDecimal((BigInteger) value);
    }
    if (value instanceof Number) {
      return BigDecimal.valueOf(((Number) value).longValue());
    }
    return new BigDecimal(value.toString().trim());
  }

  /** A session's map from type names to engine types, filled as names are looked up. */
  public static Registry createRegistry(Object session) {
    return new Registry();
  }

  public static class Registry {
    private final Map<String, ColumnType> types = new HashMap<String, ColumnType>();

    public synchronized ColumnType get(String name) {
      return types.computeIfAbsent(name.toUpperCase(Locale.ROOT), n -> forTypeCode(typeCodeOf(n)));
    }
  }
}
