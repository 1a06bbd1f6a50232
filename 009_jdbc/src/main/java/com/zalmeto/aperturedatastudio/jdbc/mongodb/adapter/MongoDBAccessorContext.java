package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

/**
 * Where an accessor finds the value it converts: the column, the buffer of the row document and
 * the field's element offsets in it ([0] type byte, [1] value, [2] value length), and the session.
 */
public class MongoDBAccessorContext {
    final MongoDBSession session;
    ColumnMetadata2 column;
    byte[] buffer;
    int[] offsets;

    public MongoDBAccessorContext(MongoDBSession session) {
        this.session = session;
    }

    public void set(ColumnMetadata2 column, byte[] buffer, int[] offsets) {
        this.column = column;
        this.buffer = buffer;
        this.offsets = offsets;
    }
}
