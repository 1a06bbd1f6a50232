package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.sql.ResultSetMetaData;

/**
 * A column of a table or of a result (HSQLDB's ColumnSchema): its names, its engine type when
 * known, and whether it takes nulls and is an identity column.
 */
public class ColumnInfo extends ResultColumn {

    /** Object kind of a column (HSQLDB's SchemaObject.COLUMN). */
    static final int COLUMN = 9;

    private final Names.NameSpace meta;
    private final ColumnType type;

    public ColumnInfo(String catalog, String schema, String table, String name) {
        this(catalog, schema, table, name, null);
    }

    public ColumnInfo(String catalog, String schema, String table, String name, ColumnType type) {
        super(catalog, schema, table, name);
        this.meta = new Names.NameSpace(name, false, COLUMN, null);
        this.type = type;
    }

    public String getName() {
        return getTypeName();
    }

    /** The column's name as an engine name. */
    public Names.NameSpace getMeta() {
        return meta;
    }

    /** The engine type, null for a result column described by names alone. */
    public ColumnType getType() {
        return type;
    }

    public boolean isNullable() {
        return getNullable() != ResultSetMetaData.columnNoNulls;
    }

    public boolean isIdentity() {
        return isAutoIncrement();
    }
}
