package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ColumnList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;

/**
 * A query (after HSQLDB's QueryExpression): the rows it gives, described by its result columns.
 */
public abstract class SqlStatement {

    /** The rows must be computed again. */
    public boolean modified;
    /** The rows are read into the engine even where they could be streamed. */
    public boolean forceMaterialize;
    /** The rows are ordered by all their columns. */
    boolean sorted;
    /** Only whether a row exists matters. */
    boolean filtered;
    /** The result columns. */
    final ColumnList columns = new ColumnList();

    /** The rows of the query, at most maxRows of them (0 for all). */
    public abstract QueryResult openResult(SqlSession session, int maxRows);

    /** The table sources of the query. */
    public abstract CacheBinding[] getCacheBindings();

    /** Checks the query against the session's tables again before it runs in another context. */
    public abstract void bindTo(SqlSession session);

    public void setSorted() {
        sorted = true;
    }

    public void setFiltered() {
        filtered = true;
    }

    public ColumnList getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return columns.size();
    }

    /** The table whose rows the query shows one for one, or null when there is none. */
    public BaseTable getBaseTable() {
        return null;
    }

    /** The positions of the base table's key columns among the result columns, or null. */
    public int[] getPrimaryKey() {
        return null;
    }

    /** For each result column the base table column it shows, or -1. */
    public int[] getColumnMap() {
        return null;
    }

    public boolean canUpdate() {
        return false;
    }

    public boolean canDelete() {
        return false;
    }

    /** The layout of the result columns. */
    ResultDescriptor describe(DatabaseConnection[] expressions) {
        int n = columns.size();
        ResultDescriptor d = ResultDescriptor.create(n);
        for (int i = 0; i < n; i++) {
            ColumnInfo column = (ColumnInfo) columns.get(i);
            d.labels[i] = column.getName().name;
            d.types[i] = column.valueType();
            ColumnReference source = sourceColumn(expressions == null ? null : expressions[i]);
            if (source != null) {
                ColumnRef table = source.owner.getTable().getName();
                String schema = table == null || table.table == null ? null : table.table.name;
                d.holders[i] = new ValueHolder(source.owner.getTable().database.getCatalog().name, schema,
                        table == null ? null : table.name, source.columnName);
                d.holders[i].setNullable(source.getColumn().isNullable());
                d.tableNames[i] = table == null ? null : table.name;
            } else {
                d.holders[i] = new ValueHolder(null, null, null, column.getName().name);
            }
            d.holders[i].label = d.labels[i];
            d.typeNames[i] = column.valueType() == null ? null : column.valueType().getTypeName();
        }
        return d;
    }

    /** The column the expression shows unchanged, or null. */
    static ColumnReference sourceColumn(DatabaseConnection e) {
        while (e instanceof EntityExpression) {
            e = e.operands[0];
        }
        return e instanceof ColumnReference ? (ColumnReference) e : null;
    }
}
