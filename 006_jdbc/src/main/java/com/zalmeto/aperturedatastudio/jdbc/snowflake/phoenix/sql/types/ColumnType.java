package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * The engine's SQL type of a column or value (HSQLDB's Type). typeCode is the engine type code,
 * a java.sql.Types value for the standard types. UNTYPED stands for a column whose values arrive
 * already converted; its values compare as strings when they are strings.
 */
public class ColumnType {

  /** Type code of a column with no declared type (HSQLDB's SQL_ALL_TYPES). */
  public static final int UNTYPED_CODE = 0;

  public static final ColumnType UNTYPED = new ColumnType(UNTYPED_CODE);

  public final int typeCode;

  public ColumnType(int typeCode) {
    this.typeCode = typeCode;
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
}
