package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Cursor;

/**
 * A column of a table of a query (HSQLDB's ExpressionColumn): its value is the column's value in
 * the row the session's cursor over the table stands on.
 */
public class ColumnRef extends ExpressionNode {

    public final BaseTable table;
    public final int columnIndex;
    public final String columnName;
    /** Read as a constant: the column of another table, fixed while a query runs on one table. */
    private final boolean constant;

    public ColumnRef(BaseTable table, int columnIndex) {
        this(table, columnIndex, false);
    }

    private ColumnRef(BaseTable table, int columnIndex, boolean constant) {
        super(2);
        this.table = table;
        this.columnIndex = columnIndex;
        ColumnInfo info = table.getSchema().getColumnInfo(columnIndex);
        this.columnName = info.getName();
        this.dataType = info.getType();
        this.constant = constant;
    }

    public boolean isConstant() {
        return constant;
    }

    /** This column read as a constant of the current row of its table. */
    ColumnRef asConstant() {
        return constant ? this : new ColumnRef(table, columnIndex, true);
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The table the column is in, when it is a cached table of the source; else null. */
    public MaterializedTable getMaterializedTable() {
        return table instanceof MaterializedTable ? (MaterializedTable) table : null;
    }

    @Override
    public ColumnRef getColumn() {
        return this;
    }

    @Override
    public ExpressionNode resolveNode(BaseTable range) {
        return range == table ? this : null;
    }

    @Override
    public ColumnInfo getColumnRef() {
        return table.getSchema().getColumnInfo(columnIndex);
    }

    @Override
    public boolean matches(String tableName, String name) {
        return columnName.equals(name) && (tableName == null || tableName.equals(table.getTableName()));
    }

    @Override
    public Object getValue(Session session) {
        Cursor cursor = session == null ? null : session.state.cursorFor(table);
        return cursor == null ? null : cursor.valueAt(columnIndex);
    }

    @Override
    public ExpressionNode rebind(BaseTable range, ExpressionNode[] replacements) {
        return range == table && replacements != null && columnIndex < replacements.length
            && replacements[columnIndex] != null ? replacements[columnIndex] : this;
    }

    @Override
    public String describe(Session session, int blanks) {
        return "COLUMN: " + table.getTableName() + "." + columnName;
    }
}
