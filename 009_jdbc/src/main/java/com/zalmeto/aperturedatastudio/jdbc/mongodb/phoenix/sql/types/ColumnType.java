package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * A column's type as the row readers see it: its type code and scale.
 */
public interface ColumnType {

    int getJdbcTypeCode();

    int getJDBCScale();
}
