package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

import java.util.Arrays;
import java.util.List;

/** A query of one table: its selected columns and an optional filter. */
public class Query {
    private final TableExpression table;
    private final List<FieldExpression> columns;
    private final Expression filter;

    public Query(TableExpression table, Expression filter, FieldExpression... columns) {
        this.table = table;
        this.filter = filter;
        this.columns = Arrays.asList(columns);
    }

    public TableExpression getTable() {
        return table;
    }

    /** The result has the shape of the table. */
    public TableExpression getResultMeta() {
        return table;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public FieldExpression getColumn(int index) {
        return columns.get(index);
    }
}
