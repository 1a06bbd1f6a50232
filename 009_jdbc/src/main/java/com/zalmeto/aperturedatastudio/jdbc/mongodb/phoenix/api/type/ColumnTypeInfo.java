/*
 * Read-only description of a column's type as JDBC metadata needs it: precision and scale limits,
 * the native type id, and flags for the type's category, sign, nullability, searchability and
 * writability.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

public interface ColumnTypeInfo {
    int getJDBCPrecision();

    int getJDBCScale();

    int getMaxPrecision();

    int getMaxScale();

    int getNativeTypeId();
    /**
     * @return whether the type is signed.
     */
    boolean isSigned ();
    boolean isArrayType();
    boolean isCharacterType();
    boolean isNumericType();
    boolean isBinaryType();
    boolean isDateType();
    boolean isTimeType();
    boolean isSearchable();
    boolean isNullable();
    boolean isAutoIncrement();
    boolean isCaseSensitiveType();
    boolean isReadOnly();
    boolean isWritable();
    boolean isDefinitelyWritable();
    boolean isLiteral();
}
