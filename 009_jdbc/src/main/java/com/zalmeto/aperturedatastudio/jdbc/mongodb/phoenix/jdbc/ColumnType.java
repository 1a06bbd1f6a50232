package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

/**
 * A value holder of a result column: it takes the engine's value of the current row
 * (DataValue.setValue) and answers it as JDBC values.
 */
public interface ColumnType {
}
