package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Decodes the BSON Decimal128 type: IEEE 754-2008 decimal128 in binary integer decimal form,
 * stored as 16 little-endian bytes (low 64 bits first).
 */
final class MongoDBDecimal128 {
    private static final int EXPONENT_BIAS = 6176;

    private MongoDBDecimal128() {
    }

    /**
     * The value of the 16 bytes at offset. NaN and the infinities have no BigDecimal form and are
     * an ArithmeticException.
     */
    static BigDecimal fromReturnedBytes(byte[] bytes, int offset) {
        long low = readLong(bytes, offset);
        long high = readLong(bytes, offset + 8);
        boolean negative = high < 0;
        int exponent;
        BigInteger coefficient;
        if (((high >>> 61) & 3) == 3) {
            if (((high >>> 58) & 0x1F) >= 0x1E) {
                throw new ArithmeticException(((high >>> 58) & 0x1F) == 0x1E ? (negative ? "-Infinity" : "Infinity") : "NaN");
            }
            // Coefficients of this form exceed 10^34 and are non-canonical: their value is zero.
            exponent = (int) ((high >>> 47) & 0x3FFF);
            coefficient = BigInteger.ZERO;
        } else {
            exponent = (int) ((high >>> 49) & 0x3FFF);
            coefficient = BigInteger.valueOf(high & 0x1FFFFFFFFFFFFL).shiftLeft(64)
                    .or(BigInteger.valueOf(low >>> 1).shiftLeft(1).or(BigInteger.valueOf(low & 1)));
        }
        BigDecimal value = new BigDecimal(coefficient, EXPONENT_BIAS - exponent);
        return negative ? value.negate() : value;
    }

    private static long readLong(byte[] b, int off) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }
}
