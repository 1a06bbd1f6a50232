package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

/**
 * The rows of a result as a client holds them: a block fetched from the session.
 */
public class RowBuffer extends RowNavigator {

    public RowBuffer() {
        super();
    }

    public RowBuffer(int capacity) {
        super(capacity);
    }
}
