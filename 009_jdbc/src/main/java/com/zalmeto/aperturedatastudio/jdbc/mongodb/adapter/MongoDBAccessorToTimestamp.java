package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

/** Date-times (UTC milliseconds), timestamps (their seconds) and whole numbers (milliseconds) as Timestamp. */
public final class MongoDBAccessorToTimestamp extends MongoDBAccessor<java.sql.Timestamp> {
    public static final MongoDBAccessorToTimestamp INSTANCE = new MongoDBAccessorToTimestamp();

    private MongoDBAccessorToTimestamp() {
        super(java.sql.Types.TIMESTAMP);
    }

    @Override
    java.sql.Timestamp convert(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        switch (t) {
            case 9:
            case 18:
                return new java.sql.Timestamp(com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader.readInt64(b, v));
            case 16:
                return new java.sql.Timestamp(com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader.readInt32(b, v));
            case 17:
                return new java.sql.Timestamp(1000L * (com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader.readInt64(b, v) >>> 32));
            default:
                throw unconvertible(t, "TIMESTAMP");
        }
    }
}
