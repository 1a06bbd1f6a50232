package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/**
 * Hex encoding, two upper-case digits per byte.
 */
public final class HexCodec {

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexCodec() {
    }

    /** The value of a hex digit of either case, or -1 for any other character. */
    public static int hexDigitValue(int c) {
        return Character.digit(c, 16);
    }

    /** The bytes of an even-length run of hex digits; anything else throws IllegalArgumentException. */
    public static byte[] decode(CharSequence hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = hexDigitValue(hex.charAt(2 * i));
            int lo = hexDigitValue(hex.charAt(2 * i + 1));
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (hi < 0 ? 2 * i : 2 * i + 1));
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    public static String toHex(byte[] bytes) {
        return new String(encode(bytes, 0, null, 0, bytes.length));
    }

    /**
     * Writes two chars per byte of src from srcPos into target from targetPos; a null target gets a
     * new array of targetPos + 2 * length chars. Returns the target.
     */
    public static char[] encode(byte[] src, int srcPos, char[] target, int targetPos, int length) {
        if (target == null) {
            target = new char[targetPos + 2 * length];
        }
        for (int i = 0; i < length; i++) {
            int b = src[srcPos + i];
            target[targetPos + 2 * i] = HEX_DIGITS[(b >> 4) & 0xF];
            target[targetPos + 2 * i + 1] = HEX_DIGITS[b & 0xF];
        }
        return target;
    }

    /** The bytes as upper-case hex. */
    public static String encode(byte[] bytes) {
        return toHex(bytes);
    }

    /** The value's bytes as upper-case hex. */
    public static String encode(BinaryValue value) {
        return toHex(value.getBytes());
    }
}
