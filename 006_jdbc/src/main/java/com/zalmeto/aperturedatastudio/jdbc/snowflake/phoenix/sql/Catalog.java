package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

/**
 * A table with its columns as engine columns: names, types, nullability and identity, taken from
 * the source table's metadata, or given for a table of the engine's own; path is the table's name
 * within its schema.
 */
public class Catalog extends TableSchema {

    /** Object kind of a table (HSQLDB's SchemaObject.TABLE). */
    static final int TABLE = 3;

    public final Names.NameSpace path;
    private ColumnInfo[] columns;

    public Catalog(DbTableMeta tableMeta) {
        super(tableMeta);
        Names.NameSpace schema = new Names.NameSpace(tableMeta.getSchema().getName(), false, Names.SCHEMA, null);
        this.path = new Names.NameSpace(tableMeta.getName(), false, TABLE, schema);
        this.columns = columnsOf(tableMeta, path);
    }

    /** A table of the engine's own, with the given columns. */
    protected Catalog(Names.NameSpace path, ColumnInfo[] columns) {
        super(null);
        this.path = path;
        this.columns = columns;
    }

    private static ColumnInfo[] columnsOf(DbTableMeta tableMeta, Names.NameSpace path) {
        int n = tableMeta.getColumnCount();
        ColumnInfo[] list = new ColumnInfo[n];
        for (int i = 0; i < n; i++) {
            Column c = tableMeta.getColumn(i);
            ColumnType type = c.getTypeInfo() instanceof ColumnType ? (ColumnType) c.getTypeInfo()
                : ColumnType.forSqlType(c.getSqlType(), c.getSize(), 0);
            ColumnInfo info = new ColumnInfo(null, path.schema.name, path.name, c.getName(), type);
            info.setNullable(c.isNullable());
            info.setAutoIncrement(c.isIdentity());
            list[i] = info;
        }
        return list;
    }

    /** Adds a column after the last (a system table gets its columns after it is made). */
    public void addColumn(ColumnInfo column) {
        columns = java.util.Arrays.copyOf(columns, columns.length + 1);
        columns[columns.length - 1] = column;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public ColumnInfo getColumnInfo(int index) {
        return columns[index];
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }
}
