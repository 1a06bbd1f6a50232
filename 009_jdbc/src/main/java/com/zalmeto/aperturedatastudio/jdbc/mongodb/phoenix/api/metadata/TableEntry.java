package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/** A table or view of a schema, as kept in the database's table cache. */
public class TableEntry {

    public final String schemaName;
    public final String name;
    public final TableType type;

    public TableEntry(String schemaName, String name, TableType type) {
        this.schemaName = schemaName;
        this.name = name;
        this.type = type;
    }
}
