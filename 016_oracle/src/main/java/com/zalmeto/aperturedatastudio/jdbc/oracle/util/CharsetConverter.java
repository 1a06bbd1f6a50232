package com.zalmeto.aperturedatastudio.jdbc.oracle.util;

/**
 * Fixed-width conversions between chars and UTF-16 or single-byte (Latin-1) bytes.
 */
public final class CharsetConverter {
    private CharsetConverter() {
    }

    public static void decodeUtf16Le(byte[] src, int srcOff, char[] dst, int dstOff, int byteLength) {
        for (int i = 0; i + 1 < byteLength; i += 2)
            dst[dstOff++] = (char) ((src[srcOff + i] & 0xFF) | ((src[srcOff + i + 1] & 0xFF) << 8));
    }

    public static void decodeUtf16Be(byte[] src, int srcOff, char[] dst, int dstOff, int byteLength) {
        for (int i = 0; i + 1 < byteLength; i += 2)
            dst[dstOff++] = (char) (((src[srcOff + i] & 0xFF) << 8) | (src[srcOff + i + 1] & 0xFF));
    }

    public static void decodeSingleByte(byte[] src, int srcOff, char[] dst, int dstOff, int byteLength) {
        for (int i = 0; i < byteLength; i++)
            dst[dstOff + i] = (char) (src[srcOff + i] & 0xFF);
    }

    public static byte[] encodeUtf16Le(char[] src, int start, int len) {
        byte[] out = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            out[2 * i] = (byte) src[start + i];
            out[2 * i + 1] = (byte) (src[start + i] >> 8);
        }
        return out;
    }

    public static byte[] encodeUtf16Be(char[] src, int start, int len) {
        byte[] out = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            out[2 * i] = (byte) (src[start + i] >> 8);
            out[2 * i + 1] = (byte) src[start + i];
        }
        return out;
    }
}
