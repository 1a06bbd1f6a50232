package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * A change a statement made to the schema, fired to the database's event log once the statement
 * has ended: what kind of object changed and its name.
 */
public class Notice {

    public final int kind;
    public final String name;

    public Notice(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    @Override
    public String toString() {
        return "notice " + kind + " " + name;
    }
}
