package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * The id of a binary large object held by the database's lob store (HSQLDB's BlobDataID).
 */
public class SequenceValue {

    private final long id;

    public SequenceValue(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SequenceValue && ((SequenceValue) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
