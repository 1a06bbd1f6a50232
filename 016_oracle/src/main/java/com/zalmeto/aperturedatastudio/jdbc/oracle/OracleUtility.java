package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.NumberBuffer;

/**
 * Wire forms of dates and binary floats. Each encoder returns the number of bytes written.
 */
public final class OracleUtility {
    private OracleUtility() {
    }

    /** Century + 100, year of century + 100, month, day, hour + 1, minute + 1, second + 1. */
    public static int encodeTimestamp(NumberBuffer ts, byte[] b, int off) {
        b[off] = (byte) (ts.year / 100 + 100);
        b[off + 1] = (byte) (ts.year % 100 + 100);
        b[off + 2] = (byte) ts.month;
        b[off + 3] = (byte) ts.day;
        b[off + 4] = (byte) (ts.hour + 1);
        b[off + 5] = (byte) (ts.minute + 1);
        b[off + 6] = (byte) (ts.second + 1);
        return 7;
    }

    /** Four bytes, big-endian. */
    public static int encodeNanos(int nanos, byte[] b, int off) {
        b[off] = (byte) (nanos >> 24);
        b[off + 1] = (byte) (nanos >> 16);
        b[off + 2] = (byte) (nanos >> 8);
        b[off + 3] = (byte) nanos;
        return 4;
    }

    /** IEEE bits, big-endian, made to sort as unsigned bytes: positives flip the sign bit, negatives all bits. */
    public static int encodeFloat(float f, byte[] b, int off) {
        int bits = Float.floatToIntBits(f);
        bits = bits < 0 ? ~bits : bits | 0x80000000;
        for (int i = 0; i < 4; i++)
            b[off + i] = (byte) (bits >> (24 - 8 * i));
        return 4;
    }

    public static int encodeDouble(double d, byte[] b, int off) {
        long bits = Double.doubleToLongBits(d);
        bits = bits < 0 ? ~bits : bits | 0x8000000000000000L;
        for (int i = 0; i < 8; i++)
            b[off + i] = (byte) (bits >> (56 - 8 * i));
        return 8;
    }
}
