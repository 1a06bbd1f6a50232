package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowCursor;

/**
 * A column of a table source of a statement (after HSQLDB's ExpressionColumn): its value is the
 * column's value in the row the source's cursor is on.
 */
public class ColumnReference extends DatabaseConnection {

    /** The source whose rows the column is read from. */
    public final CacheBinding owner;
    final int columnIndex;
    public final String columnName;
    /** A column of an enclosing statement's source: fixed while the inner statement runs. */
    boolean constant;

    public ColumnReference(CacheBinding owner, int columnIndex) {
        super(COLUMN, EMPTY);
        this.owner = owner;
        this.columnIndex = columnIndex;
        ColumnInfo column = owner.getTable().getColumnInfo(columnIndex);
        this.columnName = column.getName().name;
        this.valueType = column.valueType();
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The scan plan the column belongs to, or null when its source reads an engine table. */
    public ScanPlan getScanPlan() {
        return owner instanceof ScanPlan ? (ScanPlan) owner : null;
    }

    @Override
    public ColumnInfo getColumn() {
        return owner.getTable().getColumnInfo(columnIndex);
    }

    @Override
    public boolean isConstant() {
        return constant;
    }

    @Override
    public Object getValue(SqlSession session) {
        Object[] row = session.state.rowFor(owner);
        if (row == null) {
            RowCursor cursor = session.state.cursorFor(owner);
            if (cursor == null) {
                throw ErrorFactory.error(5501, columnName);
            }
            row = cursor.getCurrentRow();
        }
        return row == null || columnIndex >= row.length ? null : row[columnIndex];
    }

    @Override
    public boolean matchesTable(String tableName, String columnName) {
        ColumnRef name = owner.getTable().getName();
        return this.columnName.equals(columnName) && name != null && name.name.equals(tableName);
    }

    @Override
    public boolean matchesExpression(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser.SqlExpression other) {
        return other instanceof ColumnReference && ((ColumnReference) other).owner == owner
                && ((ColumnReference) other).columnIndex == columnIndex;
    }

    @Override
    public String toSqlString() {
        return new ColumnRef(columnName, true, 9).quotedName;
    }
}
