package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

/** Numbers (truncated), numeric text and date-times (milliseconds) as Long. */
public final class MongoDBAccessorToLong extends MongoDBAccessor<Long> {
    public static final MongoDBAccessorToLong INSTANCE = new MongoDBAccessorToLong();

    private MongoDBAccessorToLong() {
        super(java.sql.Types.BIGINT);
    }

    @Override
    Long convert(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        return t == 9 ? com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader.readInt64(b, v) : numeric(t, b, v, len, "BIGINT").longValue();
    }
}
