package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

/** Numbers and numeric text as BigDecimal; a double keeps its decimal form. */
public final class MongoDBAccessorToBigDecimal extends MongoDBAccessor<java.math.BigDecimal> {
    public static final MongoDBAccessorToBigDecimal INSTANCE = new MongoDBAccessorToBigDecimal();

    private MongoDBAccessorToBigDecimal() {
        super(java.sql.Types.DECIMAL);
    }

    @Override
    java.math.BigDecimal convert(byte t, byte[] b, int v, int len, MongoDBAccessorContext c) {
        Number n = numeric(t, b, v, len, "DECIMAL");
        return n instanceof java.math.BigDecimal ? (java.math.BigDecimal) n
                : n instanceof Double ? java.math.BigDecimal.valueOf(n.doubleValue()) : java.math.BigDecimal.valueOf(n.longValue());
    }
}
