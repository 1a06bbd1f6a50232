package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * An object of a schema (HSQLDB's SchemaObject), known by its name.
 */
public interface CatalogObject {

    Names.NameSpace getName();
}
