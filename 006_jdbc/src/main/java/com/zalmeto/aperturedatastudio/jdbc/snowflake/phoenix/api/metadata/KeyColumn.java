/*
 * Pairs a Column with an alias; both fields are package-private and set only by the constructor.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * Holds a column together with its alias.
 */
public class KeyColumn {
    Column column;

    String alias;

    public KeyColumn(Column column, String alias) {
        this.column = column;
        this.alias = alias;
    }

    public Column getColumn() {
        return column;
    }

    public String getAlias() {
        return alias;
    }
}
