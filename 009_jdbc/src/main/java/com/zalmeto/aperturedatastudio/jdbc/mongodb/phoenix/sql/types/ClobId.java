package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * A CLOB held by the session's LOB store, named by its id.
 */
public class ClobId {

    private final long id;

    public ClobId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
