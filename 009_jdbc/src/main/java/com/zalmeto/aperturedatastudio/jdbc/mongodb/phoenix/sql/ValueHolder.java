package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * Where a result column comes from: its catalog, schema, table and column names, each null when
 * unknown (a computed column has none), and whether it may hold nulls.
 */
public class ValueHolder {
    public final String catalogName;
    public final String schemaName;
    public final String tableName;
    public final String name;
    private boolean nullable = true;
    private boolean searchable = true;

    public ValueHolder() {
        this(null, null, null, null);
    }

    public ValueHolder(String catalogName, String schemaName, String tableName, String name) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCatalog() {
        return catalogName;
    }

    public String getSchema() {
        return schemaName;
    }

    /** The select-list label (an alias) of the result column; null when it has none. */
    public String label;

    /** The label of the result column; without one, the name of the column it is read from. */
    public String getLabel() {
        return label != null ? label : name;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    /** The sources report no identity columns. */
    public boolean isAutoIncrement() {
        return false;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    /** A computed column, which has no table, cannot be written. */
    public boolean isReadOnly() {
        return tableName == null || name == null;
    }
}
