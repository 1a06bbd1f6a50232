package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseExceptions;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;

/**
 * The variable-length number form: an exponent byte, then up to 20 base-100 digits. A positive
 * number has exponent byte 0xC1 + e and digits d + 1; a negative one 0x3E - e, digits 101 - d and,
 * with fewer than 20 digits, a closing 102. Zero is the single byte 0x80.
 */
public final class OracleVNU {
    public static final int NUMBER_OVERFLOW = 1022;

    private OracleVNU() {
    }

    public static int encode(byte[] b, int off, BigDecimal value, OracleImplConnection connection,
            BaseExceptions exceptions) throws SQLException {
        if (value.signum() == 0) {
            b[off] = (byte) 0x80;
            return 1;
        }
        boolean negative = value.signum() < 0;
        BigDecimal a = value.abs().round(new MathContext(38)).stripTrailingZeros();
        String digits = a.unscaledValue().toString();
        int intDigits = digits.length() - a.scale();
        if (intDigits % 2 != 0) {
            digits = "0" + digits;
            intDigits++;
        }
        if (digits.length() % 2 != 0)
            digits += "0";
        int exponent = intDigits / 2 - 1;
        if (exponent > 62 || exponent < -65)
            throw exceptions.createException(NUMBER_OVERFLOW, new String[] { value.toString() }, "22003", 0);
        int pairs = digits.length() / 2;
        b[off] = (byte) (negative ? 0x3E - exponent : 0xC1 + exponent);
        for (int i = 0; i < pairs; i++) {
            int d = Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
            b[off + 1 + i] = (byte) (negative ? 101 - d : d + 1);
        }
        int length = 1 + pairs;
        if (negative && pairs < 20)
            b[off + length++] = 102;
        return length;
    }
}
