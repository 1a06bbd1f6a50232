package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map;

import java.math.BigDecimal;

/**
 * Values as the engine holds them, taken from the engine's (HSQLDB's) value pool so that equal
 * common values are shared.
 */
public final class ValueMapper {

    private ValueMapper() {
    }

    public static Object getString(String s) {
        return org.hsqldb.map.ValuePool.getString(s);
    }

    public static Object fromDecimal(BigDecimal d) {
        return org.hsqldb.map.ValuePool.getBigDecimal(d);
    }

    public static Object toDecimal(BigDecimal d) {
        return fromDecimal(d);
    }

    /** The double of the given IEEE 754 bits. */
    public static Object fromDoubleBits(long bits) {
        return org.hsqldb.map.ValuePool.getDouble(bits);
    }

    public static Object fromBoolean(boolean b) {
        return ValuePool.getBoolean(b);
    }
}
