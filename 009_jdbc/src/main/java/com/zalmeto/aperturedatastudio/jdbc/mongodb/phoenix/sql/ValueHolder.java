package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * Where a result column comes from: its catalog, schema, table and column names, each null when
 * unknown (a computed column has none).
 */
public class ValueHolder {
    public final String catalogName;
    public final String schemaName;
    public final String tableName;
    public final String name;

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
}
