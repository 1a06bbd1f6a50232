package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

/** Numbers (truncated) and numeric text as Integer. */
public final class MongoDBAccessorToInteger extends MongoDBAccessor<Integer> {
    public static final MongoDBAccessorToInteger INSTANCE = new MongoDBAccessorToInteger();

    private MongoDBAccessorToInteger() {
        super(java.sql.Types.INTEGER);
    }

    @Override
    Integer convert(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        return numeric(t, b, v, len, "INTEGER").intValue();
    }
}
