package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * A result column described by its names alone, as the pass-through metadata results build them.
 */
public class SimpleColumnCallback extends ResultColumn {

    public SimpleColumnCallback(String catalog, String schema, String table, String name) {
        super(catalog, schema, table, name);
    }
}
