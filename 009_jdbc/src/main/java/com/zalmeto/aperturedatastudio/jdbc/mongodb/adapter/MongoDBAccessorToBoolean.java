package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

/** Booleans, numbers (not 0 is true) and the text true or false as Boolean. */
public final class MongoDBAccessorToBoolean extends MongoDBAccessor<Boolean> {
    public static final MongoDBAccessorToBoolean INSTANCE = new MongoDBAccessorToBoolean();

    private MongoDBAccessorToBoolean() {
        super(java.sql.Types.BOOLEAN);
    }

    @Override
    Boolean convert(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        if (t == 2) {
            String s = string(b, v, len).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
                return Boolean.valueOf(s);
            }
            throw unconvertible(t, "BOOLEAN");
        }
        return numeric(t, b, v, len, "BOOLEAN").doubleValue() != 0;
    }
}
