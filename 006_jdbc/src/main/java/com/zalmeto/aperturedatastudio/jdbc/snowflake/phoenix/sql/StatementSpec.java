package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * The table a data change statement writes, as the statement compiles against it (HSQLDB's Table
 * in StatementDML): its column types, new rows, and whether its source takes the rows of a whole
 * parameter batch at once.
 */
public interface StatementSpec {

    boolean isBatchable();

    com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType[] getColumnTypes();

    /** A row of the table with every column null (HSQLDB's getNewRowData). */
    Object[] newRow(Session session);
}
