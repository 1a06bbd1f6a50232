package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

/** Numbers and numeric text as Double. */
public final class MongoDBAccessorToDouble extends MongoDBAccessor<Double> {
    public static final MongoDBAccessorToDouble INSTANCE = new MongoDBAccessorToDouble();

    private MongoDBAccessorToDouble() {
        super(java.sql.Types.DOUBLE);
    }

    @Override
    Double convert(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        return numeric(t, b, v, len, "DOUBLE").doubleValue();
    }
}
