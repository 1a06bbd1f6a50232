package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * The id of a character large object held by the database's lob store (HSQLDB's ClobDataID).
 */
public class IdentityValue {

    private final long id;

    public IdentityValue(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdentityValue && ((IdentityValue) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
