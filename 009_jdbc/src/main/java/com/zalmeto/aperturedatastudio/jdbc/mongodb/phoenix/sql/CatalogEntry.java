package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * An object of a schema that is not a table (after HSQLDB's SchemaObject): its name and type.
 */
public interface CatalogEntry {

    ColumnRef getName();

    /** The schema object type: 17 for a routine. */
    int getType();
}
