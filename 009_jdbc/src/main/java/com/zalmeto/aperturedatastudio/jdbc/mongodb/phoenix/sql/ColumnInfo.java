package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * A column of an engine table (HSQLDB's ColumnSchema): its name, type, nullability, whether it is
 * part of the primary key, and its default value.
 */
public class ColumnInfo {

    private ColumnRef name;
    private final SqlTypes type;
    private final boolean nullable;
    private final boolean primaryKey;
    private final Object defaultValue;

    public ColumnInfo(ColumnRef name, SqlTypes type, boolean nullable, boolean primaryKey, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.nullable = nullable && !primaryKey;
        this.primaryKey = primaryKey;
        this.defaultValue = defaultValue;
    }

    public ColumnRef getName() {
        return name;
    }

    /** Renames the column. */
    public void setRef(ColumnRef name) {
        this.name = name;
    }

    /** The key of the column in its table's column list: its name. */
    public String getKey() {
        return name.name;
    }

    public String displayName() {
        return name.name;
    }

    public SqlTypes valueType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** True for a column whose values the database generates; the sources declare none. */
    public boolean excluded() {
        return false;
    }
}
