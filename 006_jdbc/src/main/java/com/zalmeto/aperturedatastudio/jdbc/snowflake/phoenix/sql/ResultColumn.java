package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import java.sql.ResultSetMetaData;

/**
 * The names and flags of one column of a result (HSQLDB's ColumnBase): the catalog, schema and
 * table it comes from, its name, and its nullability, writability, identity and search flags.
 */
public class ResultColumn {

    private final String catalog;
    private final String schema;
    private final String table;
    private final String name;
    private int nullability = ResultSetMetaData.columnNullableUnknown;
    private boolean writable;
    private boolean autoIncrement;
    private boolean searchable = true;

    public ResultColumn(String catalog, String schema, String table, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = name;
    }

    /** The column name. */
    public String getTypeName() {
        return name;
    }

    public String getCatalogName() {
        return catalog == null ? "" : catalog;
    }

    public String getSchemaName() {
        return schema == null ? "" : schema;
    }

    public String getTableName() {
        return table == null ? "" : table;
    }

    /** One of the ResultSetMetaData nullability values. */
    public int getNullable() {
        return nullability;
    }

    public void setNullable(boolean nullable) {
        nullability = nullable ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    /** A column of a base table has a display size of its own; a computed one does not. */
    public boolean isDisplaySized() {
        return table != null && table.length() > 0;
    }
}
