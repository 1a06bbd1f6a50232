package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

/** Any BSON value as text: strings as they are, documents and arrays as JSON. */
public final class MongoDBAccessorToString extends MongoDBAccessor<String> {
    public static final MongoDBAccessorToString INSTANCE = new MongoDBAccessorToString();

    private MongoDBAccessorToString() {
        super(java.sql.Types.VARCHAR);
    }

    @Override
    String convert(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        return text(t, b, v, len, c);
    }
}
