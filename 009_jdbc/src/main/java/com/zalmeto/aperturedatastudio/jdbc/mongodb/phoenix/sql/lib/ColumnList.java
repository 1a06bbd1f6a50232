package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * The columns of a table by name, in column order: the engine's (HSQLDB's) hash-mapped list.
 */
public class ColumnList extends org.hsqldb.lib.HashMappedList {

    /** Gives the column at the index a new name. */
    public void rename(int index, String name) {
        setKey(index, name);
    }
}
