package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

/**
 * A column in a table definition of a CREATE TABLE or ALTER TABLE ADD COLUMN, known by its name.
 */
public class ColumnDefinition {

    protected String name;

    public String getName() {
        return name;
    }
}
