package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * A Decimal128 (IEEE 754-2008 decimal128, binary integer decimal): 34 significant digits at
 * most, rounded half-even to fit; low 64 bits first.
 */
class DecimalElement extends BsonElement
{
    private static final int EXPONENT_BIAS = 6176;
    private final long low;
    private final long high;

    DecimalElement(String fieldName, BigDecimal value)
    {
        super(fieldName);
        BigDecimal v = value.round(MathContext.DECIMAL128);
        int exponent = -v.scale() + EXPONENT_BIAS;
        if (exponent < 0 || exponent > 0x2FFF) {
            throw new ArithmeticException("Exponent out of Decimal128 range: " + value);
        }
        BigInteger coefficient = v.unscaledValue().abs();
        long h = coefficient.shiftRight(64).longValue() & 0x1FFFFFFFFFFFFL;
        h |= ((long) exponent) << 49;
        if (v.signum() < 0) {
            h |= Long.MIN_VALUE;
        }
        this.high = h;
        this.low = coefficient.longValue();
    }

    @Override
    byte getType()
    {
        return BsonType.DECIMAL128_TYPE;
    }

    @Override
    int getValueLength()
    {
        return 16;
    }

    @Override
    void writeValue(RequestBuffer buf)
    {
        buf.writeLong(low);
        buf.writeLong(high);
    }
}
