package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.math.BigDecimal;

/**
 * The shape of a query's result as its row buffers need it (the result part of HSQLDB's
 * QuerySpecification): the result columns, how many columns a row holds in all, whether duplicate
 * rows are dropped, the sort order, and whether the rows may exceed the session's memory limits.
 */
public class QueryPlan {

    public final ColumnInfo[] columns;
    public final int totalColumns;
    public final ColumnLayout layout;
    /** SELECT DISTINCT. */
    public boolean distinct;
    /** A set operation that drops duplicates (UNION, EXCEPT, INTERSECT without ALL). */
    public boolean distinctAll;
    /** Whether the rows are kept whatever the session's memory limits. */
    public boolean unlimited;
    /** The tables the query reads (HSQLDB's rangeVariables). */
    public BaseTable[] tables = new BaseTable[0];

    public QueryPlan(ColumnInfo[] columns, int totalColumns, ColumnLayout layout) {
        this.columns = columns;
        this.totalColumns = totalColumns;
        this.layout = layout;
    }

    /** An estimate of the bytes a row takes in memory. */
    public int rowSize(Object[] row) {
        int size = 16 + 4 * row.length;
        for (int i = 0; i < row.length; i++) {
            Object value = row[i];
            if (value == null) {
                continue;
            }
            if (value instanceof String) {
                size += 40 + 2 * ((String) value).length();
            } else if (value instanceof byte[]) {
                size += 16 + ((byte[]) value).length;
            } else if (value instanceof BigDecimal) {
                size += 32 + ((BigDecimal) value).precision() / 2;
            } else {
                ColumnType type = i < columns.length ? columns[i].getType() : null;
                size += type != null && type.isCharacter() ? 40 : 24;
            }
        }
        return size;
    }
}
