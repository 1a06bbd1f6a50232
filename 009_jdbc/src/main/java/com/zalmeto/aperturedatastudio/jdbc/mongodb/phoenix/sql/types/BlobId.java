package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * A BLOB held by the session's LOB store, named by its id.
 */
public class BlobId {

    private final long id;

    public BlobId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
