/*
 * Pairs one column's metadata with an alias string; both are set once at construction and then
 * only read.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

public class ColumnAlias {
    ColumnMetadata2 column;
    String alias;

    public  ColumnAlias(ColumnMetadata2 column, String alias){
        this.column = column;
        this.alias = alias;
    }

    public ColumnMetadata2 getColumn() {
        return column;
    }
    public String getAlias() {
        return alias;
    }
}
